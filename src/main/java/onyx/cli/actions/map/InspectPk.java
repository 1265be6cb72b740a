/*
 * Command-line action that prints the manifests stored in a PK file to standard output. It first
 * loads and prints the atlas manifest through doIfFileAvailable. If that manifest exists, it walks
 * the numbered map names in it and prints each map's manifest. Finally it prints the properties
 * manifest if one is present.
 */
package onyx.cli.actions.map;

import java.io.InputStream;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.types.ExistingFile;
import onyx.io.pk.MapManifestTemplate;

import shared.onyx.io.FileDB;
import shared.onyx.io.FileIo;
import shared.onyx.util.MyHashtable;

@Action(name = "inspect_pk", description = "Inspects a given PK file.")
public class InspectPk extends ToolActionBase {
	public void executeTyped(@Parameter(name = "pkFile", description = "PK file 2 inspect.") ExistingFile pkFile)
			throws Exception {
		// Manifest paths are built from the PK file's URL string, and FileDB then resolves the
		// entry inside it.
		MyHashtable atlasProps = doIfFileAvailable("atlas", 
				FileIo.combinePath(pkFile.getNestedValue().toURI().toURL().toString(), "/atlas.mf"));
		if (atlasProps != null) {
			// Reads "mapName0", "mapName1" and so on, at most 100 keys. It stops at the first key
			// that is missing or empty, so a gap such as a missing "mapName2" hides "mapName3" and
			// later keys.
			for (int i = 0; i < 100; i++) {
				String key = "mapName"+i;
				String mapName = atlasProps.getString(key);
				if (mapName==null || mapName.length()==0) {
					break;
				}
				String mapFile = FileIo.combinePath(pkFile.getNestedValue().toURI().toURL().toString(), 
						mapName+"/map.mf");
				System.out.println("\n*** mapFile: "+mapFile);
				MyHashtable mapProps = MapManifestTemplate.loadPropsAndCloseStream(FileDB.getFile(mapFile, null, 2));
				mapProps.save(System.out);
			}
		}
		// The returned table is not needed; the call is made only for its printed output.
		doIfFileAvailable("properties", 
				FileIo.combinePath(pkFile.getNestedValue().toURI().toURL().toString(), "/properties.mf"));
	}

	/**
	 * Prints a header naming the section and path, followed by the loaded properties. Returns null
	 * without printing when FileDB yields no stream, which the caller treats as "not present".
	 */
	private MyHashtable doIfFileAvailable(final String info, final String file) throws Exception {
		InputStream is = FileDB.getFile(file, null, 2);
		if (is != null) {
			System.out.println("\n**** "+info+":"+file);
			MyHashtable h = MapManifestTemplate.loadPropsAndCloseStream(is);
			is.close();
			h.save(System.out);
			return h;
		} else {
			return null;
		}
	}
}
