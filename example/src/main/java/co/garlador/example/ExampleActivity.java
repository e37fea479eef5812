package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;

/**
 * The host app's part: one plain View as its content, and the SDK started in onCreate with the
 * app config and the API URL that the launching Intent carries.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_APP_CONFIG = "co.garlador.example.APP_CONFIG";
    public static final String EXTRA_API_URL = "co.garlador.example.API_URL";

    View view;
    Garlador garlador;
    final ExampleLinkListener links = new ExampleLinkListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new View(this);
        view.setBackgroundColor(Color.rgb(40, 160, 40));
        setContentView(view);

        String appConfig = getIntent().getStringExtra(EXTRA_APP_CONFIG);
        String apiUrl = getIntent().getStringExtra(EXTRA_API_URL);
        garlador = Garlador.start(this, appConfig, new GarladorConfig().apiUrl(Uri.parse(apiUrl))
                .eventListener(links));
    }
}
