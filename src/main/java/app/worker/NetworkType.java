package app.worker;

public enum NetworkType {
    CONNECTED,
    UNMETERED,
    TEMPORARILY_UNMETERED
}
