/*
 * Holds the app's current mode, a start flag, an installation date and a rate-app timer flag, and
 * persists them through Database. The no-argument constructor sets defaults (explorer mode,
 * everything else off or zero). The Database constructor copies every field from db.loadAppMode().
 * Setters change memory only; each save method passes the whole object to its matching Database
 * call.
 */
package com.lantatia.android.guitarnotetrainer;

public class AppMode {

    /**
     * Mode codes also index the optionsAppMode string array and its dialog rows in AppModeButton,
     * so their order must match that array.
     */
    public static final int NOTE_EXPLORER = 0;
    public static final int NOTE_TRAINER  = 1;
    public static final int NOTE_PRACTICUM= 2;
    public static final int NOTE_GAME     = 3;
    public static final int NOTE_TUNER    = 4;
    public static final int NOTE_THEORY   = 5;

    private int     mode;
    private boolean start;
    private long    installationDate;
    private boolean activeRateAppTimer;

    public AppMode() {

        init();

    }

    public AppMode(Database db) {

        load(db);

    }

    private void init() {

        mode              = NOTE_EXPLORER;
        start             = Define.OFF;
        installationDate  = 0;
        activeRateAppTimer= false;

    }

    /**
     * Copies field by field from another instance instead of replacing this one, so references to
     * this object see the loaded values.
     */
    private void update(AppMode uAppMode) {

        mode              = uAppMode.mode;
        start             = uAppMode.start;
        installationDate  = uAppMode.installationDate;
        activeRateAppTimer= uAppMode.activeRateAppTimer;

    }

    public void insert(Database db) {

        db.insertAppMode(this);

    }

    public void load(Database db) {

        update(db.loadAppMode());

    }

    public void saveRateAppData(Database db) {

         db.saveRateAppData(this);

    }

    public void setMode(int mode) {

        this.mode = mode;

    }

    public int getMode() {

        return mode;

    }

    public void saveMode(Database db) {

        db.saveMode(this);

    }

    public void setStart(boolean start) {

        this.start = start;

    }

    public boolean getStart() {

        return start;

    }

    public void saveStart(Database db) {

        db.saveStart(this);

    }

    public void setInstallationDate(long installationDate) {

        this.installationDate = installationDate;

    }

    public long getInstallationDate() {

        return installationDate;

    }

    public void setActiveRateAppTimer(boolean activeRateAppTimer) {

        this.activeRateAppTimer = activeRateAppTimer;

    }

    public boolean getActiveRateAppTimer() {

        return activeRateAppTimer;

    }

}
