/*
 * Queues each ApiRequest call on one daemon worker thread, so the public methods return at once
 * and the requests run one after another in the order the methods were called. Every public method
 * captures its arguments in a Callable and hands it, with a log name, to run(). The worker then
 * calls ApiRequest and logs the returned ApiResult or the exception. Callers get nothing back; the
 * log is the only visible outcome.
 */
package com.sylaro.adplus.logic;

import com.sylaro.lib.utility.LogHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each ApiRequest call on one worker thread, in the order they are made, and logs the result.
 */
public class Connect {

    private static final String TAG = "adp";
    private static final Connect instance = new Connect();

    private final ApiRequest apiRequest = new ApiRequest();
    /**
     * One worker thread keeps requests strictly ordered, but a slow or hanging request also holds
     * up every request queued after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "adp-connect");
            // Daemon, so a queued or running request does not keep the JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    });

    private Connect() {
    }

    public static Connect getInstance() {
        return instance;
    }

    /**
     * The name is used only as the log prefix, for example "pay result: code:200 body:..." through
     * ApiResult.toString().
     */
    private void run(final String name, final Callable<ApiResult<?>> call) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.d(TAG, name + " result: " + call.call());
                } catch (Exception e) {
                    // Any Exception from the ApiRequest method is logged as a warning and dropped.
                    // The request is not retried, and later queued calls still run.
                    LogHelper.w(TAG, name + " request failed", e);
                }
            }
        });
    }

    /**
     * Queued like the others, so calls made right after init() are sent only after init's request
     * has finished.
     */
    public void init() {
        run("init", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.init();
            }
        });
    }

    public void account(final String uid, final String username) {
        run("account", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.account(uid, username);
            }
        });
    }

    public void role(final String uid, final String username, final String roleId, final String roleName,
                     final String roleServer, final String roleLevel, final String roleVip, final String roleBalance) {
        run("role", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.role(uid, username, roleId, roleName, roleServer, roleLevel, roleVip, roleBalance);
            }
        });
    }

    public void pay(final String uid, final String username, final String roleId, final String uniqueOrder,
                    final String goodsId, final String goodsSubject, final float amount, final String currency) {
        run("pay", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.pay(uid, username, roleId, uniqueOrder, goodsId, goodsSubject, amount, currency);
            }
        });
    }

    public void activation(final String uid, final String username, final String roleId) {
        run("activation", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.activation(uid, username, roleId);
            }
        });
    }

    public void setEvent(final String uid, final String username, final String roleId,
                         final String regeventcode, final String regeventparams) {
        run("setEvent", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.setEvent(uid, username, roleId, regeventcode, regeventparams);
            }
        });
    }

    public void behavior(final String uid, final String eventcode, final String eventparams) {
        run("behavior", new Callable<ApiResult<?>>() {
            public ApiResult<?> call() throws Exception {
                return apiRequest.behavior(uid, eventcode, eventparams);
            }
        });
    }
}
