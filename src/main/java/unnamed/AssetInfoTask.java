package unnamed;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the info of a bundled audio file (an asset) from its own bytes. */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ItemInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try (InputStream in = file.createInputStream()) {
            return AudioHeader.read(in, file.getLength());
        } catch (IOException e) {
            return ItemInfo.empty();
        }
    }
}
