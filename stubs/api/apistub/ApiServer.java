// Stand-in for the app's backend API (https://shop.example/api): a small HTTP server on 127.0.0.1
// that answers every request of net/API.java and the links of URLHandler from the seed data in
// stubs/api/seed.json and from what earlier requests changed (accounts, sessions, favourites,
// profile pictures).
package apistub;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The API under http://127.0.0.1:PORT/api/ and the PNG pictures its URLs name under /images/.
 * Every answer is computed from the seed and the state that requests changed; reset() goes back to
 * the seed.
 */
public class ApiServer {
    private static final String SEED_PATH = "stubs/api/seed.json";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int[] PICTURE_SIZES = {100, 200, 400, 800};
    private static final int DEFAULT_LIMIT = 20;
    private static final int MIN_PASSWORD_LENGTH = 4;

    private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    /**
     * Binds the seed's snake case names to the record fields below; transient fields are derived.
     */
    private final ObjectMapper seedMapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;

    // Seed data
    private final Map<Long, StoreRec> stores = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final List<PriceRange> priceRanges = new ArrayList<>();
    private final Map<Long, FlyerRec> flyers = new LinkedHashMap<>();
    private final Map<Long, PageRec> flyerPages = new HashMap<>();
    private final Map<Long, ProductRec> products = new LinkedHashMap<>();
    private final List<ArticleRec> articles = new ArrayList<>();
    private final Map<Long, InfoPage> infoPages = new LinkedHashMap<>();
    // State changed by requests
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private long nextUserId;

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        reset();
    }

    /**
     * Loads the seed, binds 127.0.0.1 on a free port and starts serving.
     */
    public static ApiServer start() {
        try {
            ApiServer apiServer = new ApiServer();
            apiServer.server.start();
            return apiServer;
        } catch (IOException e) {
            throw new RuntimeException("Cannot start the API stand-in", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Reloads the seed: accounts, sessions and favourites go back to their seeded state and the day
     * offsets are resolved against the current time again.
     */
    public synchronized void reset() {
        Seed seed;
        try {
            seed = seedMapper.readValue(new File(SEED_PATH), Seed.class);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + SEED_PATH, e);
        }
        long now = System.currentTimeMillis();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        stores.clear();
        for (StoreRec s : seed.stores) {
            s.position = stores.size();
            stores.put(s.id, s);
        }
        categories.clear();
        for (Category c : seed.categories) {
            categories.put(c.slug, c.title);
        }
        priceRanges.clear();
        priceRanges.addAll(seed.priceRanges);
        products.clear();
        for (ProductRec p : seed.products) {
            p.store = stores.get(p.storeId);
            p.publishedAt = now - p.publishedDaysAgo * DAY_MS;
            products.put(p.id, p);
        }
        flyers.clear();
        flyerPages.clear();
        for (FlyerRec f : seed.flyers) {
            f.store = stores.get(f.storeId);
            f.releasedAt = now - f.releasedDaysAgo * DAY_MS;
            f.year = thisYear - f.yearsAgo;
            buildPages(f);
            flyers.put(f.id, f);
        }
        articles.clear();
        for (ArticleRec a : seed.articles) {
            a.publishedAt = now - a.publishedDaysAgo * DAY_MS;
            articles.add(a);
        }
        Collections.sort(articles, (a, b) ->
                a.publishedAt != b.publishedAt ? Long.compare(b.publishedAt, a.publishedAt) : Long.compare(a.id, b.id));
        infoPages.clear();
        for (InfoPage p : seed.pages) {
            infoPages.put(p.id, p);
        }
        users.clear();
        sessions.clear();
        nextUserId = 1;
        for (User u : seed.users) {
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
    }

    /**
     * Pages of a flyer, each with two placements of the store's products at fixed fractions of the
     * page (x from the left, y from the top). The second placement holds two products when the
     * store has enough of them.
     */
    private void buildPages(FlyerRec f) {
        List<ProductRec> storeProducts = productsOf(f.store);
        int m = storeProducts.size();
        for (int number = 1; number <= f.pageCount; number++) {
            PageRec page = new PageRec();
            page.id = f.id * 100 + number;
            page.flyer = f;
            page.number = number;
            List<ProductRec> onPage = new ArrayList<>();
            for (int j = 0; j < 2 && m > 0; j++) {
                PlacementRec placement = new PlacementRec();
                placement.id = page.id * 10 + j + 1;
                placement.x = j == 0 ? 0.3f : 0.7f;
                placement.y = j == 0 ? 0.25f + 0.1f * (number % 3) : 0.7f;
                int count = j == 0 ? 1 : 2;
                for (int k = 0; k < count; k++) {
                    ProductRec p = storeProducts.get((2 * (number - 1) + j + k + (int) f.id) % m);
                    if (!onPage.contains(p)) {
                        onPage.add(p);
                        placement.products.add(p);
                    }
                }
                if (!placement.products.isEmpty()) {
                    placement.title = placement.products.get(0).title;
                    page.placements.add(placement);
                }
            }
            f.pages.add(page);
            flyerPages.put(page.id, page);
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        try {
            Request request = new Request(exchange);
            if (request.path.startsWith("/images/")) {
                body = image(request.segments);
                contentType = "image/png";
            } else if (request.path.startsWith("/api/")) {
                Object result;
                synchronized (this) {
                    result = route(request);
                }
                if (request.method.equals("POST") && request.path.equals("/api/profile")) {
                    status = 201;
                }
                body = mapper.writeValueAsBytes(result);
            } else {
                throw new ApiError(404, "Not found");
            }
        } catch (ApiError e) {
            status = e.status;
            body = mapper.writeValueAsBytes(map("error", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            body = mapper.writeValueAsBytes(map("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object route(Request r) {
        List<String> s = r.segments.subList(1, r.segments.size());
        String first = s.isEmpty() ? "" : s.get(0);
        int n = s.size();
        switch (first) {
            case "flyers":
                r.expect("GET");
                if (n == 1) return flyersPage(r);
                if (n == 2 && s.get(1).equals("current")) return currentFlyer(r);
                if (n == 2) return flyerJson(flyer(s.get(1)), true);
                if (n == 4 && s.get(2).equals("pages")) return pageJson(flyerPage(flyer(s.get(1)), s.get(3)));
                break;
            case "stores":
                r.expect("GET");
                if (n == 1) return storesList();
                if (n == 2) return storeJson(store(s.get(1)), true);
                break;
            case "products":
                r.expect("GET");
                if (n == 1) return productsPage(r, new ArrayList<>(products.values()), "featured");
                if (n == 2 && s.get(1).equals("search_options")) return searchOptions();
                break;
            case "categories":
                r.expect("GET");
                if (n == 1) return map("categories", each(categories.keySet(), this::category));
                break;
            case "promos":
                r.expect("GET");
                if (n == 2 && s.get(1).equals("deals")) return deals();
                break;
            case "articles":
                r.expect("GET");
                if (n == 1) return articlesPage(r);
                if (n == 2) return articleJson(article(s.get(1)), true);
                break;
            case "pages":
                r.expect("GET");
                if (n == 1) return pagesList(r);
                if (n == 2) return infoPageJson(infoPage(s.get(1)), true);
                break;
            case "profile":
                if (n == 1) return profile(r);
                if (n == 2 && s.get(1).equals("welcome")) return welcome(r);
                if (n == 2 && s.get(1).equals("verify")) return verify(r);
                if (n == 2 && s.get(1).equals("favorite_products")) return favoriteProducts(r);
                if (n == 2 && s.get(1).equals("favorite_stores")) return favoriteStores(r);
                break;
            case "sessions":
                r.expect("POST");
                if (n == 1) return signIn(r);
                if (n == 2 && s.get(1).equals("facebook")) return facebookSignIn(r);
                break;
            case "password_resets":
                r.expect("POST");
                if (n == 1) return passwordReset(r);
                break;
            default:
                break;
        }
        throw new ApiError(404, "Not found");
    }

    // Flyers

    private Object flyersPage(Request r) {
        List<FlyerRec> list = new ArrayList<>(flyers.values());
        Collections.sort(list, (a, b) ->
                a.popularity != b.popularity ? Integer.compare(b.popularity, a.popularity) : Long.compare(a.id, b.id));
        return map("flyers", each(slice(list, r.page(), r.limit(DEFAULT_LIMIT)), f -> flyerJson(f, false)));
    }

    /**
     * The latest released flyer of a store (id or slug) and type, as URLHandler asks for it for
     * /stores/{store}/flyers/{type}/.
     */
    private Object currentFlyer(Request r) {
        StoreRec store = store(r.required("store"));
        String type = r.required("type");
        FlyerRec current = null;
        for (FlyerRec f : flyers.values()) {
            if (f.store == store && f.type.equalsIgnoreCase(type) && (current == null || f.releasedAt > current.releasedAt)) {
                current = f;
            }
        }
        if (current == null) {
            throw new ApiError(404, "No " + type + " flyer for " + store.title);
        }
        return flyerJson(current, true);
    }

    private FlyerRec flyer(String id) {
        return found(flyers.get(parseId(id)), "Flyer");
    }

    private PageRec flyerPage(FlyerRec f, String id) {
        PageRec p = flyerPages.get(parseId(id));
        if (p == null || p.flyer != f) {
            throw new ApiError(404, "Flyer page not found");
        }
        return p;
    }

    private Map<String, Object> flyerJson(FlyerRec f, boolean withPages) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("url", base + "/api/flyers/" + f.id);
        m.put("title", f.title);
        m.put("type", f.type);
        m.put("released_on", date(f.releasedAt));
        m.put("year", f.year);
        m.put("page_count", f.pages.size());
        m.put("share_url", base + "/flyers/" + f.id + "/");
        m.put("picture_url", base + "/images/pages/" + f.pages.get(0).id + "/full.png");
        m.put("picture_square", pictures("flyers", f.id));
        m.put("store", storeJson(f.store, false));
        if (withPages) {
            m.put("pages", each(f.pages, this::pageJson));
        }
        return m;
    }

    private Map<String, Object> pageJson(PageRec p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("url", base + "/api/flyers/" + p.flyer.id + "/pages/" + p.id);
        m.put("page_number", p.number);
        m.put("picture_url", base + "/images/pages/" + p.id + "/full.png");
        m.put("picture_square", pictures("pages", p.id));
        List<Object> placements = new ArrayList<>();
        for (PlacementRec placement : p.placements) {
            Map<String, Object> pm = new LinkedHashMap<>();
            pm.put("id", placement.id);
            pm.put("title", placement.title);
            Map<String, Object> position = new LinkedHashMap<>();
            position.put("x", placement.x);
            position.put("y", placement.y);
            pm.put("position", position);
            pm.put("product_count", placement.products.size());
            pm.put("products", each(placement.products, this::productJson));
            placements.add(pm);
        }
        m.put("placements", placements);
        return m;
    }

    // Stores

    private Object storesList() {
        List<Object> all = new ArrayList<>();
        List<Long> featured = new ArrayList<>();
        List<Long> popular = new ArrayList<>();
        for (StoreRec s : stores.values()) {
            all.add(storeJson(s, false));
            if (s.featured) featured.add(s.id);
            if (s.popular) popular.add(s.id);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stores", all);
        m.put("featured_store_ids", featured);
        m.put("popular_store_ids", popular);
        return m;
    }

    /**
     * A store by slug, or by id as links and the favourite stores requests name it.
     */
    private StoreRec store(String slugOrId) {
        for (StoreRec s : stores.values()) {
            if (s.slug.equalsIgnoreCase(slugOrId) || String.valueOf(s.id).equals(slugOrId)) {
                return s;
            }
        }
        throw new ApiError(404, "Store not found");
    }

    private Map<String, Object> storeJson(StoreRec s, boolean withFlyers) {
        List<FlyerRec> storeFlyers = where(flyers.values(), f -> f.store == s);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("url", base + "/api/stores/" + s.slug);
        m.put("title", s.title);
        m.put("slug", s.slug);
        m.put("position", s.position);
        m.put("published_product_count", productsOf(s).size());
        m.put("released_flyer_count", storeFlyers.size());
        m.put("go_url", base + "/go/stores/" + s.slug);
        m.put("picture_button", pictures("stores", s.id));
        if (withFlyers) {
            Collections.sort(storeFlyers, (a, b) -> Long.compare(b.releasedAt, a.releasedAt));
            m.put("flyers", each(storeFlyers, f -> flyerJson(f, false)));
        }
        return m;
    }

    private List<ProductRec> productsOf(StoreRec s) {
        return where(products.values(), p -> p.store == s);
    }

    // Products

    /**
     * Filters (product_ids[], store, category, price_range, q, door_buster, available_now), sorts
     * (sort_method, else defaultSort; product_ids[] alone keeps the order of the ids) and pages
     * (page, limit) the given products.
     */
    private Object productsPage(Request r, List<ProductRec> list, String defaultSort) {
        List<String> ids = r.all("product_ids[]");
        if (!ids.isEmpty()) {
            List<ProductRec> chosen = new ArrayList<>();
            for (String id : ids) {
                ProductRec p = products.get(parseId(id));
                if (p != null && list.contains(p) && !chosen.contains(p)) {
                    chosen.add(p);
                }
            }
            list = chosen;
        }
        String storeParam = r.first("store");
        StoreRec store = storeParam == null ? null : store(storeParam);
        String category = r.first("category");
        if (category != null && !categories.containsKey(category)) {
            throw new ApiError(404, "Category not found");
        }
        PriceRange range = null;
        if (r.first("price_range") != null) {
            for (PriceRange pr : priceRanges) {
                if (pr.slug.equals(r.first("price_range"))) range = pr;
            }
            if (range == null) {
                throw new ApiError(404, "Price range not found");
            }
        }
        String q = r.first("q");
        String[] words = q == null ? new String[0] : q.toLowerCase(Locale.US).trim().split("\\s+");
        boolean doorBuster = r.flag("door_buster");
        boolean availableNow = r.flag("available_now");

        List<ProductRec> result = new ArrayList<>();
        for (ProductRec p : list) {
            if (store != null && p.store != store) continue;
            if (category != null && !p.category.equals(category)) continue;
            if (range != null && (p.eventPrice == null || p.eventPrice < range.min || (range.max != null && p.eventPrice >= range.max))) continue;
            if (doorBuster && !p.doorBuster) continue;
            if (availableNow && !p.displayStatus.equals("active")) continue;
            String text = (p.title + " " + p.store.title + " " + categories.get(p.category)).toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words) {
                if (!word.isEmpty() && !text.contains(word)) matches = false;
            }
            if (matches) result.add(p);
        }

        String sort = r.first("sort_method");
        if (sort == null && ids.isEmpty()) {
            sort = defaultSort;
        }
        if (sort != null) {
            Collections.sort(result, productComparator(sort));
        }

        return paged("products", result, r, ids.isEmpty() ? DEFAULT_LIMIT : Math.max(1, result.size()), this::productJson);
    }

    private Comparator<ProductRec> productComparator(String sort) {
        Comparator<ProductRec> byId = (a, b) -> Long.compare(a.id, b.id);
        Comparator<ProductRec> byPopularity = (a, b) -> Integer.compare(popularity(b), popularity(a));
        switch (sort) {
            case "featured":
                return ((Comparator<ProductRec>) (a, b) -> Boolean.compare(b.featured, a.featured))
                        .thenComparing(byPopularity).thenComparing(byId);
            case "popular":
                return byPopularity.thenComparing(byId);
            case "low-high":
            case "high-low":
                // Products without an event price come last either way.
                Comparator<Double> prices = sort.equals("low-high") ? Comparator.<Double>naturalOrder() : Comparator.<Double>reverseOrder();
                return Comparator.comparing((ProductRec p) -> p.eventPrice, Comparator.nullsLast(prices)).thenComparing(byId);
            case "newest":
                return Comparator.comparingLong((ProductRec p) -> p.publishedAt).thenComparing(byId).reversed();
            case "oldest":
                return Comparator.comparingLong((ProductRec p) -> p.publishedAt).thenComparing(byId);
            default:
                throw new ApiError(422, "Unknown sort method " + sort);
        }
    }

    /**
     * The seeded popularity plus ten for every account that has the product as a favourite.
     */
    private int popularity(ProductRec p) {
        int result = p.popularity;
        for (User u : users.values()) {
            if (u.favoriteProducts.contains(p.id)) result += 10;
        }
        return result;
    }

    private ProductRec product(String id) {
        return found(products.get(parseId(id)), "Product");
    }

    private Map<String, Object> productJson(ProductRec p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("url", base + "/api/products/" + p.id);
        m.put("title", p.title);
        m.put("store", storeJson(p.store, false));
        m.put("category", category(p.category));
        m.put("display_status", p.displayStatus);
        m.put("regular_price", p.regularPrice);
        m.put("event_price", p.eventPrice);
        m.put("sale_price", p.salePrice);
        m.put("price_info", p.priceInfo);
        m.put("door_buster", p.doorBuster);
        m.put("published_at", date(p.publishedAt));
        m.put("go_url", base + "/go/products/" + p.id);
        m.put("share_url", base + "/products/" + p.id + "/");
        m.put("picture_square", pictures("products", p.id));
        return m;
    }

    private Map<String, Object> category(String slug) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("slug", slug);
        m.put("title", categories.get(slug));
        return m;
    }

    private Object searchOptions() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stores", each(stores.values(), s -> storeJson(s, false)));
        m.put("categories", each(categories.keySet(), this::category));
        m.put("price_ranges", each(priceRanges, pr -> {
            Map<String, Object> range = new LinkedHashMap<>();
            range.put("slug", pr.slug);
            range.put("title", pr.title);
            return range;
        }));
        return m;
    }

    private Object deals() {
        List<ProductRec> list = where(products.values(), p -> p.promo);
        Collections.sort(list, productComparator("featured"));
        return map("products", each(list, this::productJson));
    }

    // Articles and pages

    private Object articlesPage(Request r) {
        return paged("articles", articles, r, DEFAULT_LIMIT, a -> articleJson(a, false));
    }

    private ArticleRec article(String slug) {
        for (ArticleRec a : articles) {
            if (a.slug.equals(slug)) {
                return a;
            }
        }
        throw new ApiError(404, "Article not found");
    }

    private Map<String, Object> articleJson(ArticleRec a, boolean withBody) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("url", base + "/api/articles/" + a.slug);
        m.put("slug", a.slug);
        m.put("title", a.title);
        m.put("summary", a.summary);
        m.put("published_at", date(a.publishedAt));
        m.put("share_url", base + "/articles/" + a.slug);
        m.put("picture_square", pictures("articles", a.id));
        if (withBody) {
            String body = "<h2>" + a.title + "</h2><p>" + a.summary + "</p>";
            if (a.link != null) {
                body += "<p>More: <a href=\"" + base + a.link + "\">" + base + a.link + "</a></p>";
            }
            m.put("body", body);
        }
        return m;
    }

    /**
     * The pages for the platform asked for (and those for all platforms). Pages not marked
     * inline_body are listed without their body, which is fetched from their url.
     */
    private Object pagesList(Request r) {
        String platform = r.first("platform");
        List<Object> list = new ArrayList<>();
        for (InfoPage p : infoPages.values()) {
            if (platform == null || p.platform.equals("all") || p.platform.equals(platform)) {
                list.add(infoPageJson(p, p.inlineBody));
            }
        }
        return map("pages", list);
    }

    private InfoPage infoPage(String id) {
        return found(infoPages.get(parseId(id)), "Page");
    }

    private Map<String, Object> infoPageJson(InfoPage p, boolean withBody) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("url", base + "/api/pages/" + p.id);
        m.put("title", p.title);
        m.put("slug", p.slug);
        if (withBody) {
            m.put("body", p.body);
        }
        return m;
    }

    // Accounts

    private Object signUp(Request r) {
        Map<String, Object> user = r.object("user");
        String email = requiredText(user, "email", "Email");
        String password = requiredText(user, "password", "Password");
        if (userByEmail(email) != null) {
            throw new ApiError(422, "Email has already been taken");
        }
        checkPassword(password);
        User u = newUser();
        u.email = email;
        u.password = password;
        return map("session_token", newSession(u));
    }

    private Object signIn(Request r) {
        Map<String, Object> body = r.json();
        String email = requiredText(body, "email", "Email");
        String password = requiredText(body, "password", "Password");
        User u = userByEmail(email);
        if (u == null) {
            throw new ApiError(404, "No account with this email");
        }
        if (u.password == null || !u.password.equals(password)) {
            throw new ApiError(401, "Invalid password");
        }
        return map("session_token", newSession(u));
    }

    /**
     * The access token is the Facebook identity; its first use creates the account.
     */
    private Object facebookSignIn(Request r) {
        String token = requiredText(r.json(), "access_token", "Access token");
        User u = null;
        for (User candidate : users.values()) {
            if (token.equals(candidate.facebookToken)) u = candidate;
        }
        boolean isNew = u == null;
        if (isNew) {
            u = newUser();
            u.facebookToken = token;
            u.email = token + "@facebook.example";
            u.isEmailVerified = true;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("session_token", newSession(u));
        m.put("is_new_user", isNew);
        return m;
    }

    private Object passwordReset(Request r) {
        String email = requiredText(r.json(), "email", "Email");
        if (userByEmail(email) == null) {
            throw new ApiError(404, "No account with this email");
        }
        return map("email", email);
    }

    private Object profile(Request r) {
        if (r.method.equals("POST")) {
            return signUp(r);
        }
        User u = currentUser(r);
        if (r.method.equals("GET")) {
            return profileJson(u);
        }
        r.expect("PUT");
        String contentType = r.header("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            byte[] picture = r.multipartPart("user[picture]");
            if (picture == null) {
                throw new ApiError(422, "Picture is missing");
            }
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(picture));
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                throw new ApiError(422, "Picture is not an image");
            }
            u.picture = image;
            u.pictureVersion++;
            return profileJson(u);
        }
        Map<String, Object> user = r.object("user");
        String email = requiredText(user, "email", "Email");
        User owner = userByEmail(email);
        if (owner != null && owner != u) {
            throw new ApiError(422, "Email has already been taken");
        }
        Object password = user.get("password");
        if (password != null) {
            checkPassword(password.toString());
        }
        boolean subscribed = Boolean.TRUE.equals(user.get("is_subscribed"));
        if (!email.equalsIgnoreCase(u.email) || (subscribed && !u.isSubscribed)) {
            u.isEmailVerified = false;
        }
        u.email = email;
        if (user.containsKey("name")) {
            u.name = user.get("name") == null ? null : user.get("name").toString();
        }
        u.isSubscribed = subscribed;
        Map<String, Object> result = profileJson(u);
        if (password != null) {
            // A new password starts a new session.
            u.password = password.toString();
            result.put("session_token", newSession(u));
        }
        return result;
    }

    private Object welcome(Request r) {
        r.expect("PUT");
        User u = currentUser(r);
        Map<String, Object> user = r.object("user");
        u.name = requiredText(user, "name", "Name");
        boolean subscribed = Boolean.TRUE.equals(user.get("is_subscribed"));
        if (subscribed && !u.isSubscribed) {
            u.isEmailVerified = false;
        }
        u.isSubscribed = subscribed;
        return profileJson(u);
    }

    /**
     * Sends (here: records) a verification e-mail to the signed-in user.
     */
    private Object verify(Request r) {
        r.expect("POST");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sent", true);
        m.put("email", currentUser(r).email);
        return m;
    }

    private Object favoriteProducts(Request r) {
        User u = currentUser(r);
        if (r.method.equals("GET")) {
            List<ProductRec> list = new ArrayList<>();
            for (Long id : u.favoriteProducts) {
                if (products.containsKey(id)) list.add(products.get(id));
            }
            return productsPage(r, list, null);
        }
        if (r.method.equals("POST")) {
            // Like products?product_ids[]=, ids of no product (the app's placeholder -1) are skipped.
            List<Long> ids = new ArrayList<>();
            for (String id : r.all("product_ids[]")) {
                if (products.containsKey(parseId(id))) ids.add(parseId(id));
            }
            addFavorites(u.favoriteProducts, ids);
        } else {
            r.expect("DELETE");
            u.favoriteProducts.remove(product(r.required("product_id")).id);
        }
        return map("favorite_products", u.favoriteProducts);
    }

    private Object favoriteStores(Request r) {
        User u = currentUser(r);
        if (r.method.equals("POST")) {
            List<Long> ids = new ArrayList<>();
            for (String id : r.all("store_ids[]")) {
                ids.add(store(id).id);
            }
            addFavorites(u.favoriteStores, ids);
        } else {
            r.expect("DELETE");
            u.favoriteStores.remove(store(r.required("store_id")).id);
        }
        return map("favorite_stores", u.favoriteStores);
    }

    /**
     * Puts the ids not yet favourites at the front; the last id of the request is added first, so
     * the first one ends up most recent.
     */
    private static void addFavorites(List<Long> favorites, List<Long> ids) {
        Collections.reverse(ids);
        for (Long id : ids) {
            if (!favorites.contains(id)) favorites.add(0, id);
        }
    }

    private Map<String, Object> profileJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("url", base + "/api/profile");
        m.put("email", u.email);
        m.put("name", u.name);
        m.put("is_subscribed", u.isSubscribed);
        m.put("is_email_verified", u.isEmailVerified);
        if (u.picture != null) {
            m.put("picture_square", pictures("users/" + u.id, u.pictureVersion));
        }
        m.put("share_token", u.shareToken);
        m.put("wishlist_share_url", base + "/wishlists/" + u.shareToken + "/");
        m.put("favorite_products", u.favoriteProducts);
        m.put("favorite_stores", u.favoriteStores);
        return m;
    }

    private User currentUser(Request r) {
        String token = r.header("X-Session-Token");
        if (token == null || token.isEmpty()) {
            throw new ApiError(401, "Please sign in first");
        }
        Long id = sessions.get(token);
        if (id == null) {
            throw new ApiError(401, "Your session has expired, please sign in again");
        }
        return users.get(id);
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = nextUserId++;
        users.put(u.id, u);
        return u;
    }

    private String newSession(User u) {
        String token = newToken(32);
        sessions.put(token, u.id);
        return token;
    }

    private static String newToken(int length) {
        return (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, length);
    }

    private static void checkPassword(String password) {
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw new ApiError(422, "Password is too short (minimum is " + MIN_PASSWORD_LENGTH + " characters)");
        }
    }

    private static String requiredText(Map<String, Object> map, String key, String label) {
        Object value = map.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new ApiError(422, label + " can't be blank");
        }
        return value.toString().trim();
    }

    // Pictures

    private Map<String, String> pictures(String kind, long id) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int size : PICTURE_SIZES) {
            m.put(String.valueOf(size), base + "/images/" + kind + "/" + id + "/" + size + ".png");
        }
        return m;
    }

    /**
     * /images/{kind}/{id}/{size}.png: a solid square in a colour derived from kind and id;
     * /images/pages/{id}/full.png: the page in 2:3 portrait; /images/users/{id}/{version}/{size}.png:
     * the uploaded profile picture.
     */
    private byte[] image(List<String> segments) throws IOException {
        String kind = segments.size() > 1 ? segments.get(1) : "";
        String file = segments.get(segments.size() - 1);
        if (!file.endsWith(".png") || segments.size() < 4) {
            throw new ApiError(404, "Not found");
        }
        String name = file.substring(0, file.length() - 4);
        long id = parseId(segments.get(2));
        BufferedImage image;
        if (kind.equals("users") && segments.size() == 5) {
            BufferedImage picture;
            synchronized (this) {
                User u = users.get(id);
                picture = u == null || !segments.get(3).equals(String.valueOf(u.pictureVersion)) ? null : u.picture;
            }
            if (picture == null) {
                throw new ApiError(404, "Picture not found");
            }
            int size = size(name);
            image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(picture, 0, 0, size, size, null);
            g.dispose();
        } else if (segments.size() == 4 && known(kind, id)) {
            int width = kind.equals("pages") && name.equals("full") ? 600 : size(name);
            int height = kind.equals("pages") && name.equals("full") ? 900 : width;
            float hue = ((kind.hashCode() & 0xff) / 255f + id * 0.618034f) % 1f;
            int rgb = Color.HSBtoRGB(hue, 0.45f, 0.9f);
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[width];
            Arrays.fill(row, rgb);
            for (int y = 0; y < height; y++) {
                image.setRGB(0, y, width, 1, row, 0, width);
            }
        } else {
            throw new ApiError(404, "Picture not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private synchronized boolean known(String kind, long id) {
        switch (kind) {
            case "stores": return stores.containsKey(id);
            case "flyers": return flyers.containsKey(id);
            case "pages": return flyerPages.containsKey(id);
            case "products": return products.containsKey(id);
            case "articles":
                for (ArticleRec a : articles) {
                    if (a.id == id) return true;
                }
                return false;
            default: return false;
        }
    }

    private static int size(String name) {
        for (int size : PICTURE_SIZES) {
            if (String.valueOf(size).equals(name)) return size;
        }
        throw new ApiError(404, "Picture not found");
    }

    // Helpers

    private static <T> List<Object> each(Collection<T> items, Function<? super T, ?> json) {
        List<Object> list = new ArrayList<>();
        for (T item : items) {
            list.add(json.apply(item));
        }
        return list;
    }

    private static <T> List<T> where(Collection<T> items, Predicate<? super T> test) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            if (test.test(item)) list.add(item);
        }
        return list;
    }

    /**
     * The page (page, limit) of the items under key, with its pagination.
     */
    private static <T> Map<String, Object> paged(String key, List<T> items, Request r, int defaultLimit, Function<? super T, ?> json) {
        int page = r.page();
        int limit = r.limit(defaultLimit);
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("current_page", page);
        pagination.put("page_count", (items.size() + limit - 1) / limit);
        pagination.put("total_count", items.size());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, each(slice(items, page, limit), json));
        m.put("pagination", pagination);
        return m;
    }

    /**
     * The value, or a 404 "{what} not found" when there is none.
     */
    private static <T> T found(T value, String what) {
        if (value == null) {
            throw new ApiError(404, what + " not found");
        }
        return value;
    }

    private static <T> List<T> slice(List<T> list, int page, int limit) {
        int from = (int) Math.min((long) (page - 1) * limit, list.size());
        int to = (int) Math.min((long) from + limit, list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new ApiError(404, "Not found: " + id);
        }
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Method, path segments (repeated slashes collapsed, as API paths built from "/pages/2" have
     * them), decoded query parameters and body of one exchange.
     */
    private class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final List<String> segments = new ArrayList<>();
        final Map<String, List<String>> query = new HashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.US);
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            for (String s : path.split("/")) {
                if (!s.isEmpty()) segments.add(s);
            }
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    if (!query.containsKey(key)) query.put(key, new ArrayList<String>());
                    query.get(key).add(value);
                }
            }
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            body = out.toByteArray();
        }

        void expect(String expected) {
            if (!method.equals(expected)) {
                throw new ApiError(405, "Method " + method + " not allowed");
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String first(String key) {
            List<String> values = query.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String key) {
            List<String> values = query.get(key);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String required(String key) {
            String value = first(key);
            if (value == null || value.isEmpty()) {
                throw new ApiError(422, key + " is missing");
            }
            return value;
        }

        boolean flag(String key) {
            String value = first(key);
            return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
        }

        /**
         * page 0 and page 1 both ask for the first page.
         */
        int page() {
            return Math.max(1, number("page", 1));
        }

        int limit(int defaultLimit) {
            int limit = number("limit", defaultLimit);
            if (limit <= 0) {
                throw new ApiError(422, "limit must be positive");
            }
            return limit;
        }

        private int number(String key, int defaultValue) {
            String value = first(key);
            if (value == null) return defaultValue;
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new ApiError(422, key + " must be a number");
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            if (body.length == 0) {
                return new HashMap<>();
            }
            try {
                return mapper.readValue(body, Map.class);
            } catch (IOException e) {
                throw new ApiError(422, "Body is not a JSON object");
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> object(String key) {
            Object value = json().get(key);
            if (!(value instanceof Map)) {
                throw new ApiError(422, key + " is missing");
            }
            return (Map<String, Object>) value;
        }

        /**
         * The content of the multipart/form-data part with the given name, or null.
         */
        byte[] multipartPart(String name) {
            String boundary = null;
            for (String param : header("Content-Type").split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
            }
            if (boundary == null) return null;
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            // The first delimiter has no leading CRLF.
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (pos >= 0) {
                int start = pos + delimiter.length - 2;
                int end = indexOf(body, headerEnd, start);
                if (end < 0) return null;
                String headers = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
                int next = indexOf(body, delimiter, end + 4);
                if (next < 0) return null;
                if (headers.contains("name=\"" + name + "\"")) {
                    return Arrays.copyOfRange(body, end + 4, next);
                }
                pos = next + 2;
            }
            return null;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // Records: the seed's objects, with the derived fields transient

    private static class Seed {
        List<StoreRec> stores;
        List<Category> categories;
        List<PriceRange> priceRanges;
        List<FlyerRec> flyers;
        List<ProductRec> products;
        List<ArticleRec> articles;
        List<InfoPage> pages;
        List<User> users;
    }

    private static class StoreRec {
        long id;
        String slug;
        String title;
        boolean featured;
        boolean popular;
        transient int position;
    }

    private static class Category {
        String slug;
        String title;
    }

    private static class PriceRange {
        String slug;
        String title;
        double min;
        Double max;
    }

    private static class FlyerRec {
        long id;
        long storeId;
        String type;
        String title;
        long releasedDaysAgo;
        int yearsAgo;
        int popularity;
        int pageCount;
        transient StoreRec store;
        transient long releasedAt;
        transient int year;
        final transient List<PageRec> pages = new ArrayList<>();
    }

    private static class PageRec {
        long id;
        FlyerRec flyer;
        int number;
        final List<PlacementRec> placements = new ArrayList<>();
    }

    private static class PlacementRec {
        long id;
        float x;
        float y;
        String title;
        final List<ProductRec> products = new ArrayList<>();
    }

    private static class ProductRec {
        long id;
        long storeId;
        String category;
        String title;
        Double regularPrice;
        Double eventPrice;
        Double salePrice;
        String priceInfo;
        String displayStatus = "visible";
        boolean doorBuster;
        boolean featured;
        boolean promo;
        int popularity;
        long publishedDaysAgo;
        transient StoreRec store;
        transient long publishedAt;
    }

    private static class ArticleRec {
        long id;
        String slug;
        String title;
        String summary;
        long publishedDaysAgo;
        String link;
        transient long publishedAt;
    }

    private static class InfoPage {
        long id;
        String slug;
        String title;
        String platform = "all";
        boolean inlineBody;
        String body;
    }

    private static class User {
        long id;
        String email;
        String password;
        String name;
        boolean isSubscribed;
        boolean isEmailVerified;
        String shareToken = newToken(12);
        final List<Long> favoriteProducts = new ArrayList<>();
        final List<Long> favoriteStores = new ArrayList<>();
        transient String facebookToken;
        transient BufferedImage picture;
        transient int pictureVersion;
    }
}
