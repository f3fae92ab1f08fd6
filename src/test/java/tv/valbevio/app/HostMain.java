package tv.valbevio.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import tv.valbevio.stubs.StubServer;

/**
 * Start command: runs the app in its host (Robolectric, which runs only under JUnit) against the
 * stand-in server of stubs/, which the hosts setting points at. Keys come from standard input.
 */
public final class HostMain {
    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        System.setProperty("tv.valbevio.hosts", server.base());
        server.updateCode = Integer.getInteger("stub.update", 0);
        server.corruptApk = Boolean.getBoolean("stub.corrupt");
        System.out.println("stand-in server at " + server.base());
        String arch = System.getProperty("os.arch");
        // Native graphics (for the PNGs) has its library on x86_64 only.
        boolean png = "amd64".equals(arch) || "x86_64".equals(arch);
        Result r = new JUnitCore().run(png ? HostSession.Native.class : HostSession.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
