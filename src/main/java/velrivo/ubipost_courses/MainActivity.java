/*
 * Launcher screen: it loads the stored data, queues the update check, asks for storage access and
 * opens the take-in-charge, deliveries and Sunday screens. The location manager and the GPS
 * listener are static and shared with the rest of the app; SignatureActivity reads the last fix
 * from gps. onResume shows the courier name and version and starts GPS updates only while
 * Config.checkCredentialsValidity answers true.
 */
package velrivo.ubipost_courses;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;

import velrivo.ubipost_courses.helpers.GPSTracker;

/**
 * Launcher: restores the offline data, checks for an update and opens the three screens of the
 * courier once logged in.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the location permission request.
     */
    public static final int RC_HANDLE_LOCATION_PERM = 5;

    /**
     * Set in onCreate so that other classes can reach the running launcher.
     */
    public static MainActivity instance;
    /**
     * Static so that checkGPSEnabled can use it; it stays null until onCreate has run.
     */
    public static LocationManager locationManager;
    /**
     * One listener for the whole app; it reports 0, 0 until the first fix.
     */
    public static GPSTracker gps = new GPSTracker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Stored data is loaded first, before any screen can be opened from the buttons below.
        Config.loadDataFromDisk(this);
        // The request built by Config runs on a new Volley queue.
        Volley.newRequestQueue(this).add(Config.checkAndUpdateRequest(this));

        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage access is asked for only when it is missing; the update download writes to
        // external storage.
        if (rc != PackageManager.PERMISSION_GRANTED)
            Config.requestExternalStoragePermission(this);

        findViewById(R.id.mainPriseEnCharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PriseEnChrageActivity.class));
            }
        });
        findViewById(R.id.mainLivraisons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LivraisonsActivity.class));
            }
        });
        findViewById(R.id.mainDimanche).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DimancheActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels and GPS updates are set only while the credentials check passes.
        if (Config.checkCredentialsValidity(this)) {
            ((TextView) findViewById(R.id.mainUser)).setText("Connecté : " + Config.connectedUser);
            ((TextView) findViewById(R.id.mainVersion)).setText("Version " + Config.getVersionName(this));
            if (checkLocationPermission()) {
                // Asks for fixes at most every 5000 ms and at least 10 metres apart.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, gps);
            }
        }
    }

    /**
     * True when the fine location is granted; otherwise asks for it and answers false.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The answer to the request comes later, so this call gives false, and updates begin at a
        // later onResume once the permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RC_HANDLE_LOCATION_PERM);
        return false;
    }

    /**
     * Offers to open the location settings when the GPS is off.
     */
    public static void checkGPSEnabled(final Activity context) {
        // Needs MainActivity.onCreate to have set locationManager.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(context)
                    .setTitle("GPS désactivé")
                    .setMessage("Le GPS est désactivé, voulez-vous l'activer ?")
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings from the calling activity.
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Non", null)
                    .show();
        }
    }
}
