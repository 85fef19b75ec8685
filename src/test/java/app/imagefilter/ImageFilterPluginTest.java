/*
 * Robolectric tests that drive ImageFilterPlugin through Host's send, await and received. One
 * writes a blue PNG, asks for a filter, and checks the reply's folder, file name, size and blended
 * pixels. One checks the replies for a missing file and an empty path. One checks how ImageAssets
 * lists and picks asset images.
 */
package app.imagefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.example.HostExample;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.DeviceMediaScanner.class)
public class ImageFilterPluginTest {

    @Test
    public void filterRepliesTheBlendedJpegUnderViva() throws Exception {
        Host host = new Host(new ImageFilterPlugin());
        File input = new File(host.app.getCacheDir(), "input.png");
        // A solid blue 128x96 input, so any non-blue output pixel must come from the blend.
        Bitmap blue = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(input)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.send("inke_image_filter", "filter", Map.of("path", input.getPath()));
        // The reply is taken as the written file's path.
        String path = (String) host.await(0);
        File viva = new File(host.app.getExternalCacheDir(), "viva");
        assertEquals(viva, new File(path).getParentFile());
        // The name must be eight digits, an underscore, six digits, then .jpg.
        assertTrue(path, new File(path).getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap result = BitmapFactory.decodeFile(path);
        // The output keeps the input's size.
        assertEquals(128, result.getWidth());
        assertEquals(96, result.getHeight());
        // the placeholder's opaque disc covers the centre; its clear corner leaves the input
        int centre = result.getPixel(64, 48);
        // (64,48) is the middle of 128x96. The thresholds leave room for JPEG error.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.blue(centre) < 100);
        int corner = result.getPixel(0, 0);
        assertTrue(Integer.toHexString(corner), Color.blue(corner) > 200 && Color.red(corner) < 50);
    }

    @Test
    public void aMissingFileRepliesEmptyAndAnEmptyPathNothing() {
        Host host = new Host(new ImageFilterPlugin());
        host.send("inke_image_filter", "filter", Map.of("path", new File(host.app.getCacheDir(), "none.png").getPath()));
        host.send("inke_image_filter", "filter", Map.of("path", ""));
        // One reply in total: an empty string for the missing file and none for the empty path.
        // Comparing with a one-element list checks both.
        assertEquals(List.of(""), host.received);
    }

    @Test
    public void assetImagesAreListedByExtensionAndAnEmptyFolderGivesNone() {
        Context context = new Host().app;
        assertEquals(List.of("placeholder.png"), ImageAssets.listAssetImages(context, "blend"));
        assertEquals(List.of(), ImageAssets.listAssetImages(context, "no-such-folder"));
        assertNull(ImageAssets.loadRandomAsset(context, "no-such-folder"));
        // An empty folder name gives null, unlike an unknown folder, which gives an empty list.
        assertNull(ImageAssets.listAssetImages(context, ""));
    }
}
