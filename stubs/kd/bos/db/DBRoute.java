// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.db;

/**
 * Names the database that statements run on.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
