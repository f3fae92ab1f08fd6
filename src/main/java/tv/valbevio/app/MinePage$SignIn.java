package tv.valbevio.app;

/** Sign-in callback of the Mine page; AuthCallback's default kind reports to {@link #outer}. */
final class MinePage$SignIn extends Qr {
    final MinePage outer;

    MinePage$SignIn(MinePage outer) { this.outer = outer; }
}
