/*
 * Logs out devices for a sip through the parent's shared callback, taking a LogoutDevicesData
 * instead of a bare string. The all-devices flag is sent to the server and also decides whether a
 * successful response deletes the cached user.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.login;

import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Callback;

public class LogoutDevicesApiExecutor extends LogoutApiExecutor {

    public LogoutDevicesApiExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    @Override
    public <D> void execute(ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        // Null data makes data.getClass() throw NullPointerException.
        if (!(data instanceof LogoutDevicesData)) {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        LogoutDevicesData d = (LogoutDevicesData) data;

        if (subscribe(operation, callback)) {

            logoutDevices(operation, callback, d.getSip(), d.getDeviceId(), d.isAllDevices());
        }
    }

    protected void logoutDevices(ApiOperation operation, ApiCallback callback,
                                 String sip, String deviceId, boolean deleteUserOnLogout) {

        // Stored in the inherited field before the callback is built, because that callback reads
        // the field on a successful response to decide whether to delete the cached user.
        this.deleteUserOnLogout = deleteUserOnLogout;
        Callback<ResponseData> c = getEnqueueCallback(operation, callback);

        getApi().logoutDevices(sip, deviceId, deleteUserOnLogout).enqueue(c);
    }
}
