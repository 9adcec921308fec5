/*
 * Holds one promotion: a package name plus either a drawable resource, a list of image addresses
 * or a decoded bitmap. loadAds starts a background thread that resets this object to the default
 * drawable, saves a fetched list to ads.txt in the files directory and turns its rows into
 * candidate PromoAd objects. The thread picks one candidate at random and, if one of its image
 * addresses decodes, copies that bitmap and package into this object through populate. getImage,
 * getImageRes and getStoreUrl then describe whichever promotion was last stored.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import com.meldatia.app.shopcalc.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

public class PromoAd {
    private final String adListUrl;
    private int imageRes;
    private String packageName;
    private String label;
    private ArrayList urls;
    private Bitmap image = null;
    private final String fallbackAdUrl;

    /**
     * Returns true only after exactly Content-Length bytes have been read and saved. A missing or
     * zero length, a stream that ends early, or any exception returns false. The file is opened
     * only after the whole body is buffered, so a failure while reading leaves any earlier file
     * untouched.
     */
    private static boolean download(String strUrl, File outfile) {
        try {
            URL url = new URL(strUrl);
            URLConnection conn = url.openConnection();
            int iLength = conn.getContentLength();
            if (iLength <= 0) {
                return false;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (DataInputStream stream = new DataInputStream(conn.getInputStream())) {
                byte[] chunk = new byte[8192];
                int remaining = iLength;
                while (remaining > 0) {
                    int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (read < 0) {
                        return false;
                    }
                    buffer.write(chunk, 0, read);
                    remaining -= read;
                }
            }

            try (DataOutputStream outStream
                    = new DataOutputStream(new FileOutputStream(outfile))) {
                buffer.writeTo(outStream);
                outStream.flush();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Letters are tested in a fixed order. Any "R" rejects, then any "I" leaves the answer to the
     * time-zone check, then "G" or "A" accept, and other codes reject. So "GR" is rejected, and
     * "IG" depends only on the time zone.
     */
    private boolean isAllowedForRegion(String region) {
        if (region.contains("R")) {
            return false;
        }
        if (region.contains("I")) {
            return isIndiaTimeZone();
        }
        if (region.contains("G")) {
            return true;
        } else if (region.contains("A")) {
            return true;
        }

        return false;
    }

    private boolean isIndiaTimeZone() {
        TimeZone tz = TimeZone.getDefault();

        // 5.5 hours is 19,800,000 ms. The raw offset ignores daylight saving, so only zones whose
        // standard offset is exactly that pass.
        int rawOffsetIndia = (int) (5.5 * DateUtils.HOUR_IN_MILLIS);
        return (tz.getRawOffset() == rawOffsetIndia);
    }

    public PromoAd() {
        adListUrl = "https://promo.example/ads/?id=list";
        fallbackAdUrl = "https://drive.google.com/uc?id=DRIVE_FILE_ID";
        populate("", null, R.drawable.exit_meldatia, null, "");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context
                .getPackageManager();
        try {
            //noinspection deprecation
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public PromoAd(String packageName, int imageRes) {
        adListUrl = "https://promo.example/ads/?id=list";
        fallbackAdUrl = "https://drive.google.com/uc?id=DRIVE_FILE_ID";
        populate(packageName, null, imageRes, null, "");
    }

    public PromoAd(String packageName, ArrayList urls) {
        adListUrl = "https://promo.example/ads/?id=list";
        fallbackAdUrl = "https://drive.google.com/uc?id=DRIVE_FILE_ID";
        populate(packageName, urls, 0, null, "");
    }

    private void populate(String packageName, ArrayList urls, int imageRes, Bitmap bmp, String label) {
        this.imageRes = imageRes;
        this.packageName = packageName;
        this.urls = urls;
        this.image = bmp;
        this.label = label;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getImageRes() {
        return imageRes;
    }

    public ArrayList getUrls() {
        return urls;
    }

    /**
     * An empty packageName, as in the default promotion, leads to the publisher search page
     * instead of one app's store page.
     */
    public String getStoreUrl() {
        if (packageName.isEmpty())
            return "https://play.google.com/store/search?q=pub:ExamplePublisher";
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public void loadAds(final Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Reset first, so until a new image decodes the getters report the default
                // drawable.
                populate("", null, R.drawable.exit_meldatia, null, "");

                File ads = new File(context.getFilesDir(), "ads.txt");

                if (!download(adListUrl, ads)) {
                    download(fallbackAdUrl, ads);
                }

                // If both downloads fail, a file left by an earlier run is still read.
                if (!ads.exists())
                    return;

                ArrayList<String> rows = new ArrayList<>();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(ads));
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.trim().isEmpty())
                            rows.add(line);
                    }
                    br.close();

                } catch (IOException e) {
                }

                if (rows.isEmpty()) {
                    return;
                }
                ArrayList<PromoAd> promoAds = null;
                try {
                    promoAds = new ArrayList<PromoAd>();
                    String packageName = context.getPackageName();
                    for (String row : rows) {
                        // Rows are whitespace-separated: package, region code, then image
                        // addresses. Only rows starting with "com." and holding at least three
                        // fields count, and only fields starting with "http" become addresses. A
                        // row with a package, "G" and two addresses gives four fields and two
                        // addresses.
                        if (!row.startsWith("com."))
                            continue;
                        String parts[] = row.replaceAll("\\s+", "\t").split("\\t");
                        if (parts.length < 3)
                            continue;
                        String pkg = parts[0].trim();
                        String region = parts[1].trim();
                        if (!isAllowedForRegion(region))
                            continue;
                        ArrayList urls = new ArrayList();
                        for (int i = 2; i < parts.length; i++) {
                            String value = parts[i].trim();
                            if (value.startsWith("http"))
                                urls.add(parts[i]);
                        }

                        // This app itself and packages already installed are left out.
                        if ((!pkg.equals(packageName)) && (!isPackageInstalled(context, pkg)))
                            promoAds.add(new PromoAd(pkg, urls));
                    }

                    // The default entry is always a candidate; if it is the only one, the default
                    // stays as it is.
                    promoAds.add(new PromoAd("", R.drawable.exit_meldatia));

                    if (promoAds.size() == 1)
                        return;

                    Random random = new Random();
                    // The pick is uniform over all candidates, default included. The default has
                    // no addresses, so with two other candidates the default stays one time in
                    // three.
                    int r = random.nextInt(promoAds.size());
                    PromoAd ad = promoAds.get(r);
                    if ((ad.urls == null) || ad.urls.isEmpty())
                        return;
                    // Addresses are tried in order. A failed connection, or an image BitmapFactory
                    // cannot decode, moves on to the next, and the first decoded bitmap wins.
                    for (Object url: ad.getUrls()) {
                        Bitmap bmp = null;
                        try {
                            URL imgUrl = new URL((String) url);
                            try (InputStream in = imgUrl.openConnection().getInputStream()) {
                                bmp = BitmapFactory.decodeStream(in);
                            }
                        } catch (IOException e) {
                        }
                        if (bmp != null) {
                            // The resource becomes 0 and the addresses null, so the bitmap is the
                            // only image left set.
                            populate(ad.packageName, null, 0, bmp, ad.label);
                            break;
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }.start();
    }
}
