package jp.valdefen;

import android.app.Activity;

public class PhotoSubmit2Activity extends Activity {
}
