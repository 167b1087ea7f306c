/*
 * Gathers free proxies by scraping a public list site page by page and opens URL connections
 * through them. The constructor reads pages and parses each into ip, port and type records,
 * stopping once enough rows flagged with a wanted country appear; openOnProxy then tries the
 * records in order. A static field remembers the last instance whose own proxy connected, and its
 * proxies are appended to each new instance's list as a fallback.
 */
package com.altedor.tools;

import androidx.annotation.NonNull;

import com.altedor.tools.net.Http;
import com.altedor.tools.net.Request;
import com.altedor.tools.net.TextResponse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public final class ProxyHttp {
    /**
     * proxies holds only what this instance scraped, or null if every page failed; allProxies is
     * that list followed by the remembered instance's list.
     */
    private List<ProxyInfo> proxies, allProxies = new ArrayList<>();    // proxies ip list
    private static ProxyHttp lastProxy = null;

    public ProxyHttp() {
        // Pages 1, 31, 61 and so on up to 631 are read, 22 in all, and only page 631 is parsed
        // without the country filter. A page that fails to load or parse is skipped whole.
        int pages = 631,
                step = 30,
                take = 3,     // stop once this many russian or american proxies were found
                took = 0;
        for (int page = 1; page <= pages; page += step) {
            try {
                String pageHtml = readProxyPage(page);
                ProxiesList p = getProxies(pageHtml, page == pages);
                if (proxies == null)
                    proxies = new ArrayList<>();
                proxies.addAll(p.proxies);
                took += p.matchingCountryCount;
                // took counts country cells, not proxies, so three matching cells across all pages
                // end the loop.
                if (took >= take)
                    break;
            } catch (Exception e) {
            }
        }
        // Fails only when nothing was scraped and no earlier instance is remembered.
        if (proxies == null && lastProxy == null) throw new IllegalStateException();
        if (proxies != null)
            allProxies.addAll(proxies);
        if (lastProxy != null)
            allProxies.addAll(lastProxy.proxies);
    }

    public URLConnection openOnProxy(String url) {
        int i = 0;
        for (ProxyInfo proxyInfo : allProxies) {
            try {
                URLConnection con = new URL(url)
                        .openConnection(new Proxy(proxyInfo.type, proxyInfo.buildSocketAddress()));
                con.connect();
                // i equals the index of the proxy that connected, because it grows only on
                // failures. An index inside this instance's own list marks the instance for reuse,
                // while success through an inherited proxy leaves lastProxy as it was.
                if (proxies != null && proxies.size() > i)
                    lastProxy = this;
                return con;
            } catch (Exception e) {
                i++;
            }
        }

        // Once every proxy has failed, the remembered instance is dropped before throwing.
        lastProxy = null;
        throw new IllegalStateException();
    }

    public int availableProxies() {
        return proxies == null ? 0 : proxies.size();
    }

    private static String readProxyPage(int page) {
        TextResponse response = Http.get(new Request("https://freevpn4you.net/free-proxy.php?src=" + page, 0, null));
        if (response.isFailed()) throw new RuntimeException();
        return response.raw();
    }

    private static ProxiesList getProxies(String htmlRawText, boolean ignoreCountry) {
        List<ProxyInfo> proxies = new ArrayList<>();

        String[] codes = htmlRawText.split("class=\"lst\"");
        String ip = null, port = null, type = null;   // type e.g. "HTTP anonymous"
        int matchingCountryCells = 0;
        boolean tookMatchingCountry = false;

        for (String s : codes) {
            s = s.replace("<strong>", "").replace("</strong>", "");
            int startOfValue = s.indexOf('>');
            int endOfValue = s.indexOf('<');
            // A piece with no '>', or whose first '<' comes before or right after the first '>',
            // carries no value.
            if (startOfValue >= endOfValue || startOfValue <= -1) continue;
            startOfValue++;     // ignore '>' in value
            if (startOfValue >= endOfValue) continue;
            String value = null;
            try {
                value = s.substring(startOfValue, endOfValue);
                String lowerValue = value.toLowerCase().trim();
                if(lowerValue.startsWith("russian") || lowerValue.startsWith("united")) {
                    matchingCountryCells++;tookMatchingCountry = true;
                }
            } catch (Exception ignore) {}
            if (value == null) continue;
            if (ip == null)
                try {
                    ip = ProxyInfo.isIpOrPort(value)?value:null;
                } catch (Exception ignore) {
                }
            else if (port == null)
                try {
                    port = ProxyInfo.isIpOrPort(value)?value:null;
                } catch (Exception ignore) {
                }
            else if (type == null)
                try {
                    type = ProxyInfo.isProxyType(value)?value:null;
                } catch (Exception ignore) {
                }
            else {
                if(tookMatchingCountry || ignoreCountry) {
                    // A type the constructor cannot map, such as a bare SOCKS, throws here and the
                    // row is dropped.
                    try { proxies.add(new ProxyInfo(ip, port, type)); }
                    catch (Exception ignore) { }
                    tookMatchingCountry = false;
                }

                ip = port = type =  null;
            }

        }

        if(!ignoreCountry && matchingCountryCells == 0) throw new IllegalStateException();
        return new ProxiesList(proxies, matchingCountryCells);
    }

    private static int getPingTimeOf(String pingTime) {
        String newString = pingTime.replace("ms", "").trim();
        try {
            return Integer.valueOf(newString);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    private static final class ProxiesList {
        public List<ProxyInfo> proxies;
        public int matchingCountryCount = 0;
        ProxiesList(List<ProxyInfo> proxies, int matchingCountryCount) {
            this.proxies = proxies;
            this.matchingCountryCount = matchingCountryCount;
        }
    }
    private static final class ProxyInfo {
        String port, ip;
        Proxy.Type type;

        ProxyInfo(String ip, String port, String type) {
            this.port = port;
            this.ip = ip;
            this.type = inspectType(type);
        }

        /**
         * Maps the first word of the type text: HTTP and HTTPS become Proxy.Type.HTTP, SOCKS4 and
         * SOCKS5 become Proxy.Type.SOCKS, and anything else throws.
         */
        private Proxy.Type inspectType(String typeText) {
            typeText = typeText.trim();
            String[] sp = typeText.split(" ");
            String protocol = sp[0].trim();
            Proxy.Type type;
            switch (protocol) {
                case "HTTP":
                    type = Proxy.Type.HTTP;break;
                case "HTTPS":
                    type = Proxy.Type.HTTP;break;
                case "SOCKS5":
                    type = Proxy.Type.SOCKS;break;
                case "SOCKS4":
                    type = Proxy.Type.SOCKS;break;
                default: type = null;
            }
            if(type == null)
                throw new IllegalStateException();
            return type;
        }

        public SocketAddress buildSocketAddress() {
            return new InetSocketAddress(ip, Integer.valueOf(port));
        }

        static boolean isIpOrPort(String x) {
            try {
                return Integer.valueOf(x.trim().split("\\.")[0]) > -1;
            } catch (Exception e) {
                return false;
            }
        }

        static boolean isProxyType(String type) {
            try {
                type = type.trim();
                String[] types = new String[]{"HTTP", "HTTPS", "SOCKS"};
                for (String t : types) {
                    if (type.startsWith(t))
                        return true;
                }
            } catch (Exception ignore) {
            }
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return ip + ":" + port + ", " + type.toString();
        }
    }
}
