package co.zalnero.nativo;

public final class R {
    private R() {}
}
