/*
 * Holds a response status and body; the constructor always gives an empty body.
 */
package tv.valbevio.app;

final class Net$Res {
    int status;
    byte[] body;

    public Net$Res(int status) {
        this.status = status;
        if (status != 1) {
            this.body = new byte[0];
            return;
        }
        this.body = new byte[0];
    }
}
