package jp.co.lorneto.eof;

public class MainActivity extends BaseActivity {
}
