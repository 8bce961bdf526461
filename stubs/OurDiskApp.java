// Stand-in for the ourDisk application that the launcher starts as .ourdisk.jar; the real app
// can't be had here. It prints its Implementation-Version and its arguments, then keeps running
// until it is stopped, as the real app would. stubs/publish.sh builds it into a versioned jar.
package ourdisk.stub;

public class OurDiskApp {
    public static void main(String[] args) throws InterruptedException {
        String version = OurDiskApp.class.getPackage().getImplementationVersion();
        System.out.println("ourDisk stand-in " + version + " started, args: " + String.join(" ", args));
        System.out.flush();
        Thread.currentThread().join();
    }
}
