package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * The phone's storage volumes: Robolectric reports only the primary one, so this adds the SD
 * card's app folder, as a phone with a card in it does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneStorageShadow extends ShadowContextImpl {
	static File sdCard;

	@Implementation
	protected File[] getExternalFilesDirs(String type) {
		File primary = getExternalFilesDir(type);
		if (sdCard == null) {
			return new File[] {primary};
		}
		File files = new File(sdCard, "Android/data/com.caldeto.usbotg/files");
		files.mkdirs();
		return new File[] {primary, files};
	}
}
