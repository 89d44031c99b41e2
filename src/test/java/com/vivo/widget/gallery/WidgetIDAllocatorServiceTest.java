/*
 * Tests the widget ID allocator service through its AIDL interface. It covers stored widget
 * parameters and the cover-change call that pushes an update to one widget. It also covers the
 * thumbnail path, which decodes an image to the asked size, keeps it in ImageCacheService and
 * serves the cached copy once the file is gone. setUp wraps the binder returned by onBind, so
 * every call runs in process on the system it just started.
 */
package com.vivo.widget.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.vivo.widget.gallery.cache.BlobCache;
import com.vivo.widget.gallery.cache.CacheManager;
import com.vivo.widget.gallery.cache.ImageCacheService;
import com.vivo.widget.gallery.utils.BitmapUtils;
import com.vivo.widget.gallery.utils.Utils;

import aidl.IWidgetIDAllocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetIDAllocatorServiceTest {
    private IWidgetIDAllocator mService;

    @Before
    public void setUp() {
        mService = IWidgetIDAllocator.Stub.asInterface(
                Hosts.startSystem().onBind(new Intent(Hosts.app(), WidgetIDAllocatorService.class)));
    }

    /**
     * Builds the MediaStore images content URI for a row id, the form getFileThumbnail takes for
     * gallery photos.
     */
    private static Uri image(long id) {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Test
    public void paramsAreStoredAndCoverChangeUpdatesThatWidget() throws Exception {
        mService.setWidgetParam("3_order", "5, 6");
        assertEquals("5, 6", mService.getWidgetParam("3_order"));
        // A key that was never set reads back as an empty string, not null.
        assertEquals("", mService.getWidgetParam("missing"));

        int id = Hosts.place(GalleryAppWidget2x3.class, GalleryAppWidget2x3.LAYOUT_ID, 2, 3);
        Object before = Hosts.view(id);
        // Views are recreated on every update, so a different view object afterwards proves that
        // notifyCoverChange sent an update for this widget.
        Hosts.launcher().setAlwaysRecreateViewsDuringUpdate(true);
        mService.notifyCoverChange(id, 1, id + "_cover", "{\"filePath\":\"/photos/a.jpg\"}");
        assertEquals("{\"filePath\":\"/photos/a.jpg\"}", DataManager.getWidgetParam(Hosts.app(), id + "_cover"));
        assertNotSame(before, Hosts.view(id));
    }

    @Test
    public void thumbnailIsDecodedToSizeOnWhiteThenServedFromTheCache() throws Exception {
        File file = Hosts.save(Hosts.split(800, 600, 400, Color.RED, Color.TRANSPARENT), "half");
        Uri uri = image(Hosts.addPhoto(file, 0, 0));

        Bitmap thumb = mService.getFileThumbnail(uri, file.getPath(), 400, 300, 0);
        assertEquals(400, thumb.getWidth());
        assertEquals(300, thumb.getHeight());
        // The thumbnail has exactly the asked 400x300 size; source pixels that are transparent are
        // expected to come out white, and red ones stay red.
        assertEquals(Color.WHITE, thumb.getPixel(350, 150));
        assertEquals(Color.RED, thumb.getPixel(50, 150));

        // With the file deleted, the next answer can only come from the cache; the red check
        // allows a small change in the stored pixels.
        assertTrue(file.delete());
        Bitmap cached = mService.getFileThumbnail(uri, file.getPath(), 400, 300, 0);
        assertEquals(400, cached.getWidth());
        assertTrue(Color.red(cached.getPixel(50, 150)) > 240);
        // A different size was never cached and the file is gone, so no thumbnail comes back; the
        // size is part of the cache key.
        assertNull(mService.getFileThumbnail(uri, file.getPath(), 200, 150, 0));
    }

    @Test
    public void sampleThumbnailComesThroughTheFileProvider() throws Exception {
        // The sample path comes from the built-in pictures task, and its URI uses the app's file
        // provider authority rather than MediaStore.
        String sample = BuildInPicturesTask.getDstFilePath(BuildInPicturesTask.getBuildInFileDir(Hosts.app()), 0);
        Uri uri = BuildInPicturesTask.getBuildInPicUri(Hosts.app(), sample);
        assertEquals("com.vivo.widget.gallery.provider", uri.getAuthority());
        Bitmap thumb = mService.getFileThumbnail(uri, sample, 100, 100, 0);
        assertEquals(100, thumb.getWidth());
        assertTrue(Color.red(thumb.getPixel(50, 50)) > 200 && Color.blue(thumb.getPixel(50, 50)) < 40);
        // A path outside the built-in folder gets no provider URI.
        assertNull(BuildInPicturesTask.getBuildInPicUri(Hosts.app(), "/elsewhere/photo.jpg"));
    }

    @Test
    public void cachedImageWithAnotherKeyUnderTheSameCrcIsNotReturned() throws Exception {
        ImageCacheService images = ImageCacheService.getInstance(Hosts.app());
        // Writes straight into the imgcache blob cache, storing under the CRC64 of asked-key a
        // record whose leading bytes are a different key followed by a valid PNG.
        BlobCache cache = CacheManager.getCache(Hosts.app(), "imgcache", 100, 25 * 1024 * 1024, 1);
        Bitmap blue = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        byte[] png = BitmapUtils.compressToBytes(blue, Bitmap.CompressFormat.PNG, 100);
        byte[] other = Utils.getBytes("other-key");
        cache.insert(Utils.crc64Long(Utils.getBytes("asked-key")),
                ByteBuffer.allocate(other.length + png.length).put(other).put(png).array());
        // The stored key bytes do not match asked-key, so the image is refused even though the CRC
        // matches.
        assertNull(images.getImageBmp("asked-key"));

        // putImageData writes the record with the matching key prefix, so the same lookup now
        // decodes the blue PNG.
        images.putImageData(png, "asked-key");
        assertEquals(Color.BLUE, images.getImageBmp("asked-key").getPixel(5, 5));
    }
}
