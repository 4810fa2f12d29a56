/*
 * An empty AppCompatActivity subclass that the other screens here extend.
 */
package matthew.henry.commentary;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
