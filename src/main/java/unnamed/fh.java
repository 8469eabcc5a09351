package unnamed;

/** The support library's ContextCompat (checkSelfPermission, startForegroundService) under this name. */
public class fh extends android.support.v4.content.ContextCompat {
}
