package uk.co.sellevex.omnipostone;

/**
 * The main screen's base, so the kiosk lock applies to it.
 */
public class ScanIntentActivity extends KioskActivity {
}
