/**
 * Stand-in for the core app, which is outside this project: it only says that it runs and from which home, then
 * returns normally so that its JVM exits 0.
 */
public class CoreAppStandIn
{
    public static void main(String[] args)
    {
        System.out.println("Core app stand-in running from home: " + System.getProperty("js.core.home"));
    }
}
