package jp.co.lorneto.eof;

import android.app.Activity;

public class LinkDidActivity extends Activity {
}
