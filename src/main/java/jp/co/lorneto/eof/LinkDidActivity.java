package jp.co.lorneto.eof;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brinedex.brinedex_did.BrinedexSignupKt;

/**
 * Where the DID sign-in comes back: falkyrie://verification.did?code=... with the code of the link,
 * or code=failed (FAILED_REQUEST) when it failed. Hands the result to GameActivity (extras from,
 * succeed, code), which shows the link result page.
 */
public class LinkDidActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String code = (data == null) ? null : data.getQueryParameter("code");
        boolean succeed = code != null && !code.isEmpty() && !BrinedexSignupKt.getFAILED_REQUEST().equals(code);

        Intent intent = new Intent(this, GameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from", LinkDidActivity.class.getName());
        intent.putExtra("succeed", succeed);
        intent.putExtra("code", succeed ? code : "");
        startActivity(intent);
        finish();
    }
}
