// Stand-in for the EasyBarrage library's Barrage (not in any registry): one line of danmaku text.
package com.kd.easybarrage;

public class Barrage {
    private final String content;

    public Barrage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
