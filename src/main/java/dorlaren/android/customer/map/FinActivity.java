package dorlaren.android.customer.map;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app: started with CLEAR_TOP, it clears the activities above it and finishes.
 */
public class FinActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
