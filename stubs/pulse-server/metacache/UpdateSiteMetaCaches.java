// Stand-in for the update site metadata caches shipped with the installer: writes one gzipped cache entry per site into the given folder.
import com.privavik.pulse.installer.server.delivery.processor.LightweightUpdateSiteMetaCache;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class UpdateSiteMetaCaches {

	public static void main(String[] args) throws Exception {
		String[][] sites = { { "eclipse-34", "http://download.eclipse.org/eclipse/updates/3.4" },
				{ "eclipse-35", "http://download.eclipse.org/eclipse/updates/3.5" }, { "eclipse-36", "http://download.eclipse.org/eclipse/updates/3.6" },
				{ "ganymede", "http://download.eclipse.org/releases/ganymede" }, { "galileo", "http://download.eclipse.org/releases/galileo" },
				{ "helios", "http://download.eclipse.org/releases/helios" } };
		File folder = new File(args[0]);
		folder.mkdirs();
		for (String[] site : sites) {
			LightweightUpdateSiteMetaCache cache = new LightweightUpdateSiteMetaCache();
			cache.setId(site[1]);
			cache.setRevision(1);
			cache.setCreatedOn(new Date(0));
			cache.setRefreshedOn(new Date(0));
			cache.setMetadataJar(("<repository name=\"" + site[0] + "\"/>\n").getBytes(StandardCharsets.UTF_8));
			cache.setOptimized(Boolean.TRUE);
			cache.setMetadataRefreshState(LightweightUpdateSiteMetaCache.REFRESH_IDLE);
			cache.setArtifactRefreshState(LightweightUpdateSiteMetaCache.REFRESH_IDLE);
			try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(new File(folder, site[0] + ".ser.gz"))))) {
				out.writeObject(cache);
			}
		}
	}
}
