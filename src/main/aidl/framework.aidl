parcelable android.net.Uri;
parcelable android.graphics.Bitmap;
