/*
 * Runs the same tests once per app package, each pairing the package with the type value that
 * picks its categories and ads out of recipes.json. Every test gets two local servers:
 * RecipeServer, which APIPath points at by default, and a crafted HttpServer whose reply, delay
 * and request count the test controls, used once prepare repoints APIPath to it. The app's
 * classes, fields and methods are reached by reflection from the package name, and results are
 * compared with rows of recipes.json. The static helpers, which Launch also uses, drive the main
 * looper until a list or error dialog appears and read texts, rows and banner ids from screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoto.hinrecipebook.R;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each app's jobs through its own classes, as MainActivity joins them, against the recipe server
 * stand-in (stubs/server). aapt gives the R of all six packages the same ids, so hin's R serves all.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RecipeBookTest {

    @Parameters(name = "{0}")
    public static List<Object[]> apps() {
        // Each pair is the package suffix under com.evnoto and the type value; for example,
        // "saladrecipebook" with "9" expects only categories and ads whose type is "9".
        return Arrays.asList(new Object[][]{{"hinrecipebook", "4"}, {"icreamrecipebook", "14"},
                {"marecipebook", "2"}, {"ricerecipebook", "6"}, {"saladrecipebook", "9"}, {"wlossrecipebook", "11"}});
    }

    private final String app;
    private final String type;
    private final JsonObject data;
    private RecipeServer server;
    private HttpServer crafted;
    /**
     * craftedReply and craftedHold are volatile because the server's handler thread reads them
     * while the test thread replaces them.
     */
    private volatile String craftedReply;
    /**
     * Starts completed so the crafted server answers at once; a test that assigns an uncompleted
     * future holds every reply until it completes that future.
     */
    private volatile CompletableFuture<Void> craftedHold = CompletableFuture.completedFuture(null);
    /**
     * Counts requests that reached the handler, held ones included; prepare sets it back to zero.
     */
    private final AtomicInteger craftedRequests = new AtomicInteger();

    public RecipeBookTest(String app, String type) {
        this.app = "com.evnoto." + app;
        this.type = type;
        // Parsed once per test instance from the test classpath; rows() filters its "categories",
        // "recipes" and "ads" arrays.
        this.data = JsonParser.parseReader(new InputStreamReader(
                RecipeBookTest.class.getResourceAsStream("/recipes.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Before
    public void startServers() throws Exception {
        server = new RecipeServer();
        setApiPath(server.apiPath());
        // Port 0 lets the system pick a free loopback port, which prepare reads back through
        // getAddress().
        crafted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        crafted.createContext("/", exchange -> {
            craftedRequests.incrementAndGet();
            // The request is counted before it waits here, so a held request already shows in
            // craftedRequests.
            craftedHold.join();
            byte[] body = craftedReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        crafted.start();
    }

    @After
    public void stopServers() {
        // Releases any handler thread still blocked on the hold before the servers stop; stop(0)
        // gives open exchanges no grace period.
        craftedHold.complete(null);
        server.stop();
        crafted.stop(0);
    }

    @Test
    public void homeListsTheCategoriesOfItsTypeUnderTheHomeBanner() throws Exception {
        Activity main = startMain();

        assertEquals("Home", text(main, R.id.txtTitle));
        // The expected names keep file order, so a list in any other order fails.
        assertEquals(names(rows("categories", "type", type), "name"), rowTexts(list(main), R.id.txtMenuName));
        // The home screen's banner comes from the type's first ads row; the category screen uses
        // the second.
        assertEquals(ad(0, "bannar"), bannerId(main));
    }

    @Test
    public void tappingACategoryRequestsTheHomeFullScreenAdAndOpensItsRecipes() throws Exception {
        Activity main = startMain();
        JsonObject category = rows("categories", "type", type).get(1);

        // row() inflates a fresh row from the adapter, so the click runs the listener getView
        // attached to layoutMain rather than one on a view on screen.
        row(list(main), 1).findViewById(R.id.layoutMain).performClick();

        assertTrue(adLogged("interstitial " + ad(0, "full")));
        // Robolectric records the started intent without launching it, so start() builds the
        // category screen from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(app + ".category.CategoryActivity", intent.getComponent().getClassName());
        assertEquals(category.get("id").getAsString(), intent.getStringExtra("category_id"));
        assertEquals(category.get("name").getAsString(), intent.getStringExtra("category_name"));

        Activity screen = start(intent);
        awaitLoaded(screen);
        assertEquals(category.get("name").getAsString(), text(screen, R.id.txtTitle));
        List<JsonObject> recipes = rows("recipes", "category_id", category.get("id").getAsString());
        ListView list = list(screen);
        assertEquals(recipes.size(), list.getAdapter().getCount());
        for (int i = 0; i < recipes.size(); i++) {
            View row = row(list, i);
            JsonObject recipe = recipes.get(i);
            assertEquals(Arrays.asList(recipe.get("name").getAsString(), recipe.get("time_cook").getAsString(),
                    recipe.get("calory").getAsString(), recipe.get("time_preparation").getAsString(),
                    recipe.get("type").getAsString()),
                    Arrays.asList(text(row, R.id.txtName), text(row, R.id.txtCookTime), text(row, R.id.txtCalorie),
                            text(row, R.id.txtPreTime), text(row, R.id.txtType)));
        }
        assertEquals(ad(1, "bannar"), bannerId(screen));
    }

    @Test
    public void tappingARecipeRequestsTheCategoryFullScreenAdAndShowsTheRecipe() throws Exception {
        // Run first so the Utils fields that MainActivity and its fragment fill are set before the
        // category screen opens.
        startMain();
        JsonObject category = rows("categories", "type", type).get(0);
        Activity screen = start(categoryIntent(category));
        awaitLoaded(screen);
        JsonObject recipe = rows("recipes", "category_id", category.get("id").getAsString()).get(0);

        row(list(screen), 0).findViewById(R.id.layoutMain).performClick();

        // Ads row 1 holds the category screen's full-screen unit, not the home one.
        assertTrue(adLogged("interstitial " + ad(1, "full")));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(app + ".recipe.RecipeActivity", intent.getComponent().getClassName());
        Activity recipeScreen = start(intent);
        assertEquals(Arrays.asList(category.get("name").getAsString(), recipe.get("name").getAsString(),
                recipe.get("incredient").getAsString(), recipe.get("method").getAsString()),
                Arrays.asList(text(recipeScreen, R.id.txtTitle), text(recipeScreen, R.id.txtName),
                        text(recipeScreen, R.id.txtIncredient), text(recipeScreen, R.id.txtMethod)));
    }

    @Test
    public void theUpArrowAndTheBackKeyLeaveACategory() throws Exception {
        startMain();
        JsonObject category = rows("categories", "type", type).get(0);
        // Two separate instances: one is left by the toolbar arrow and the other by the back key.
        Activity byArrow = start(categoryIntent(category));
        Activity byBack = start(categoryIntent(category));

        Toolbar toolbar = (Toolbar) byArrow.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's navigation button, an ImageButton child, so each
        // ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        byBack.onBackPressed();

        assertTrue(byArrow.isFinishing());
        assertTrue(byBack.isFinishing());
    }

    @Test
    public void theHomeBackKeySetsTheTitleBackToHome() throws Exception {
        Activity main = startMain();
        Class<?> mainClass = main.getClass();
        // Both members are static, so null is passed as the receiver.
        mainClass.getMethod("setActionbarTitle", String.class).invoke(null, "Elsewhere");
        mainClass.getField("selectedItem").setInt(null, 3);

        View root = ((FragmentActivity) main).getSupportFragmentManager().getFragments().get(0).getView();
        // Only an ACTION_UP event is sent, so the fragment's key handling must react to the key
        // release alone.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals("Home", text(main, R.id.txtTitle));
        assertEquals(0, mainClass.getField("selectedItem").getInt(null));
    }

    @Test
    public void theHomeListShowsWhyItHasNoRows() throws Exception {
        for (String[] errorCase : ERROR_CASES) {
            prepare(errorCase);
            // Each case starts a fresh MainActivity without startMain, so its first load meets the
            // prepared failure.
            assertShowsWhy(errorCase, start(new Intent(RuntimeEnvironment.getApplication(), Class.forName(app + ".MainActivity"))));
        }
    }

    @Test
    public void aCategoryShowsWhyItHasNoRows() throws Exception {
        // Loads against RecipeServer first; only after that does each case repoint APIPath for the
        // category screen.
        startMain();
        Intent intent = categoryIntent(rows("categories", "type", type).get(0));
        for (String[] errorCase : ERROR_CASES) {
            prepare(errorCase);
            assertShowsWhy(errorCase, start(intent));
        }
    }

    @Test
    public void rotatingWhileAListLoadsDropsTheOldRequestWithItsWaitDialogAndLoadsAgain() throws Exception {
        Intent home = new Intent(RuntimeEnvironment.getApplication(), Class.forName(app + ".MainActivity"));
        for (Intent intent : Arrays.asList(home, categoryIntent(rows("categories", "type", type).get(0)))) {
            // "held" is neither "offline" nor "unreachable", so prepare reports a connected
            // network and points at the crafted server, whose one-row reply the new hold then
            // keeps back.
            prepare(new String[]{"held", "{\"status\":\"success\",\"data\":[{\"id\":\"1\",\"name\":\"x\"}],\"Ad\":[]}"});
            craftedHold = new CompletableFuture<>();
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            // At this point the latest dialog is the one the screen shows while its request is
            // held.
            Dialog wait = ShadowDialog.getLatestDialog();
            ListView old = list(controller.get());

            // recreate() destroys the activity and builds a new one from the same intent, which
            // sends a second request while the first is still held.
            controller.recreate();
            assertFalse(wait.isShowing());
            // Both held requests finish now; the old one must not fill any list.
            craftedHold.complete(null);

            awaitLoaded(controller.get());
            assertEquals(1, list(controller.get()).getAdapter().getCount());
            // One request from the first activity and one from the recreated one, counted from
            // zero by prepare.
            assertEquals(2, craftedRequests.get());
            assertEquals(null, old.getAdapter());
            // The dropped request, finishing after its activity is gone, must not raise an error
            // dialog either.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
    }

    // {case, what the crafted server replies, the Utils field holding the dialog's message, or the message}
    private static final String[][] ERROR_CASES = {
            {"offline", "{}", "internetErrorMessage"},
            {"unreachable", "{}", "internetErrorMessage"},
            {"empty list", "{\"status\":\"success\",\"data\":[],\"Ad\":[]}", "No Data Found..."},
            {"other status", "{\"status\":\"failure\",\"data\":[{\"id\":\"1\",\"name\":\"x\"}]}", "No Data Found..."},
            {"not json", "<html>Server Error</html>", "exceptionErrorMessage"}};

    private void prepare(String[] errorCase) throws Exception {
        // Clears earlier cases' dialogs so getLatestDialog sees only this case's.
        ShadowDialog.reset();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // "offline" leaves no active network, so Utils.isNetworkAvailable returns false; every
        // other case reports a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(errorCase[0].equals("offline") ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        craftedReply = errorCase[1];
        craftedRequests.set(0);
        int port = crafted.getAddress().getPort();
        if (errorCase[0].equals("unreachable")) {
            // Binding port 0 yields a free loopback port, and closing the socket at the end of the
            // try leaves nothing listening there, so no request reaches the crafted server.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = closed.getLocalPort();
            }
        }
        // Keeps the "/receipe/api/" path the app appends to; the crafted handler answers every
        // path alike because its context is "/".
        setApiPath("http://127.0.0.1:" + port + "/receipe/api/");
    }

    private void assertShowsWhy(String[] errorCase, Activity screen) throws Exception {
        awaitLoaded(screen);
        // A third column ending in "Message" names a Utils field read by reflection, such as
        // "internetErrorMessage"; "No Data Found..." does not, so it is compared as written.
        String expected = errorCase[2].endsWith("Message")
                ? (String) Class.forName(app + ".Utils").getField(errorCase[2]).get(null) : errorCase[2];
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(errorCase[0], dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(errorCase[0], expected, text(dialog.findViewById(android.R.id.message)));
        // An error must leave the list without an adapter, so no rows show.
        assertEquals(errorCase[0], null, list(screen).getAdapter());
        // Offline and unreachable fail before reaching the crafted server, so 0; the other cases
        // expect exactly one request.
        assertEquals(errorCase[0], errorCase[0].equals("offline") || errorCase[0].equals("unreachable") ? 0 : 1, craftedRequests.get());
    }

    private Activity startMain() throws Exception {
        Activity main = start(new Intent(RuntimeEnvironment.getApplication(), Class.forName(app + ".MainActivity")));
        awaitLoaded(main);
        return main;
    }

    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible before the activity is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Intent categoryIntent(JsonObject category) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), Class.forName(app + ".category.CategoryActivity"))
                .putExtra("category_id", category.get("id").getAsString())
                .putExtra("category_name", category.get("name").getAsString());
    }

    private void setApiPath(String apiPath) throws Exception {
        Class.forName(app + ".Utils").getField("APIPath").set(null, apiPath);
    }

    // Until the list has rows or an error dialog shows, bounded.
    static void awaitLoaded(Activity activity) throws InterruptedException {
        // The list view is looked up once, and the condition then polls only its adapter;
        // AlertDialog here is the support-library class that Utils.showErrorDialog builds.
        ListView list = list(activity);
        await(() -> list.getAdapter() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each idling the main looper and sleeping 10 ms of real time for
        // network threads; on timeout it returns without failing and the caller's asserts decide.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs work posted after the condition became true, even when it held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list, so an error screen compares as having no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(text(row(list, i), textId));
        }
        return texts;
    }

    static String bannerId(Activity activity) {
        ViewGroup adView = (ViewGroup) activity.findViewById(R.id.adView);
        // ShowAds appends each banner with addView, so the last child is the newest; an empty
        // container gives null.
        return adView.getChildCount() == 0 ? null : ((AdView) adView.getChildAt(adView.getChildCount() - 1)).getAdUnitId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private boolean adLogged(String message) {
        // Only the "Ads" tag is searched, matching by message prefix, such as "interstitial "
        // followed by a unit id.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    private String ad(int index, String kind) {
        // The index-th ads row of this app's type, read at kind, which these tests pass as
        // "bannar" or "full".
        return rows("ads", "type", type).get(index).get(kind).getAsString();
    }

    private List<JsonObject> rows(String table, String key, String value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(table)) {
            // Values are compared as strings, so a numeric "type" or "category_id" in the JSON
            // still matches the given text.
            if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private static List<String> names(List<JsonObject> rows, String key) {
        List<String> names = new ArrayList<>();
        for (JsonObject row : rows) {
            names.add(row.get(key).getAsString());
        }
        return names;
    }
}
