/*
 * Provides a common type for the app's background loaders, letting callers ask whether the last
 * load failed with a JSON parse error (fatal) or a forbidden-access error. The loaders in this
 * package override all three queries with their own error field.
 */
package dorlaren.android.customer.map.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONException;

import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;

public abstract class ExceptionHandlingAsyncLoader extends AsyncTaskLoader<Object> {
    /**
     * Nothing in this class assigns it, so the base queries report false and null.
     */
    private Throwable error = null;

    /**
     * Creates an empty Loader.
     *
     * @param context calling context.
     */
    ExceptionHandlingAsyncLoader(Context context) {
        super(context);
    }

    public boolean hasFatalException() {
        if(error != null && error instanceof JSONException) {
            return true;
        } else {
            return false ;
        }
    }

    public boolean hasAuthorizationException() {
        if(error != null && error instanceof HTTPForbiddenAccessException) {
            return true;
        } else {
            return false ;
        }
    }

    public Throwable getError() {
        return error;
    }
}
