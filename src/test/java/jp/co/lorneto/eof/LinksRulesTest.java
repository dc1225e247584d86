package jp.co.lorneto.eof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.brinedex.brinedex_did.BrinedexSignup;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.lorneto.crossborder.lib.Storage;
import jp.co.lorneto.eof.lib.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules under the links jobs that GameActivity's own tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class LinksRulesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void playDataCountsPathsAndForegroundTimeOnlyAndIsSentOnce() {
        Analytics analytics = new Analytics("UA-1", activity);
        EvaluationDataManager run = new EvaluationDataManager(activity, "evaluation", analytics);
        run.setUserID("u1");
        run.setResumeTime();
        run.addPageData("http://localhost/migration/issued?new_password=secret");
        run.addPageData("http://localhost/mypage");
        run.addPageData("http://localhost/mypage?tab=2");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        run.setLifeTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        run.setEndData();

        EvaluationDataManager next = new EvaluationDataManager(activity, "evaluation", analytics);
        next.sendEvaluationData();
        next.sendEvaluationData();
        List<String> sent = new ArrayList<String>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(activity).getHits()) {
            assertEquals("UA-1 u1 evaluation", hit.get("tid") + " " + hit.get("uid") + " " + hit.get("ec"));
            sent.add(hit.get("ea") + " " + hit.get("el") + " " + hit.get("ev"));
        }
        assertEquals(List.of("page /migration/issued 1", "page /mypage 2", "play_time null 5000",
                "end_page /mypage 1"), sent);
    }

    @Test
    public void friendIdIsNullUntilPublishedAndKeptWhenItsAppIsGone() throws Exception {
        Storage local = storage("appjoin"), share = storage("appjoin_share");
        RelationApp relation = new RelationApp(activity, "jp.co.lorneto.eof", local, share);
        String friend = "jp.co.lorneto.kznbtl";
        assertNull(relation.getFriendAppUsrId(friend));

        PackageInfo info = new PackageInfo();
        info.packageName = friend;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = friend;
        info.applicationInfo.dataDir = new File(activity.getDataDir().getParentFile(), friend).getPath();
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertNull(relation.getFriendAppUsrId(friend));
        activity.createPackageContext(friend, 0).getSharedPreferences(RelationApp.SHARE_PREFS, Context.MODE_PRIVATE)
                .edit().putString(friend, "K7").commit();
        assertEquals("K7", relation.getFriendAppUsrId(friend));

        shadowOf(activity.getPackageManager()).deletePackage(friend);
        assertEquals("K7", relation.getFriendAppUsrId(friend));
    }

    @Test
    public void didResultWithoutCodeOrWithFailedCodeIsAFailure() {
        for (String uri : new String[] {"falkyrie://verification.did?code=failed", "falkyrie://verification.did"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            LinkDidActivity link = Robolectric.buildActivity(LinkDidActivity.class, view).create().get();
            Intent back = shadowOf(link).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(LinkDidActivity.class.getName(), back.getStringExtra("from"));
            assertFalse(back.getBooleanExtra("succeed", true));
            assertEquals("", back.getStringExtra("code"));
            assertTrue(link.isFinishing());
        }
    }

    @Test
    public void didSignInWithoutDidFailsWithoutOpeningAPage() {
        boolean[] failed = {false};
        new BrinedexSignup().asyncExecute(activity, "key", " ", "falkyrie://verification.did", "https://auth.example/top", () -> {
            failed[0] = true;
            return null;
        });
        assertTrue(failed[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyTutorialPagesAreKept() {
        SkipTutorial skip = new SkipTutorial(activity);
        skip.storeUrl("http://localhost/tutorial/start?step=3");
        skip.storeUrl("http://localhost/mypage");
        assertEquals("http://localhost/tutorial/start?step=3",
                activity.getSharedPreferences("skip_tutorial", Context.MODE_PRIVATE).getString("url", null));
    }

    private Storage storage(String name) {
        Storage storage = new Storage();
        storage.setLocalStorage(activity.getSharedPreferences(name, Context.MODE_PRIVATE));
        return storage;
    }
}
