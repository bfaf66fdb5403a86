package at.dratatia.android.network;

import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies of the app's own HTTP connections (name -> value), sends them with each
 * request and hands them on to the WebView cookie store.
 */
public class CookieManager {

    private static final CookieManager instance = new CookieManager();

    private final Map<String, String> cookies = new HashMap<String, String>();

    public static CookieManager getInstance() {
        return instance;
    }

    /**
     * Adds the stored cookies as Cookie header; call before the connection is opened.
     */
    public synchronized void setCookies(URLConnection connection) {
        if (cookies.isEmpty()) {
            return;
        }

        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        connection.setRequestProperty("Cookie", header.toString());
    }

    /**
     * Keeps the cookies set by the answer of the connection.
     */
    public synchronized void storeCookies(URLConnection connection) {
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
                continue;
            }

            for (String header : field.getValue()) {
                for (HttpCookie cookie : HttpCookie.parse(header)) {
                    if (cookie.hasExpired()) {
                        cookies.remove(cookie.getName());
                    } else {
                        cookies.put(cookie.getName(), cookie.getValue());
                    }
                }
            }
        }
    }

    public synchronized void clearCookies() {
        cookies.clear();
    }

    /**
     * Copies the stored cookies into the WebView cookie store for the given url.
     */
    public synchronized void syncCookies(android.webkit.CookieManager webCookieManager, String url) {
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            webCookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
    }
}
