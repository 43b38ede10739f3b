package dorlaren.android.transbridge;

/** Wrapper class that exposes the Manifest attributes
 */
public final class Manifest {

    public static final class permission {

        /** Permission name for cloud-to-device messages sent to this application.
         */
        public static final String C2D_MESSAGE= "dorlaren.android.transbridge.permission.C2D_MESSAGE";

    }
       
}
