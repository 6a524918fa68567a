// Stand-in for the design service client library (package com.telvizo.earray8), written from the
// project's callers: it answers from a local folder of designs instead of the design service.
package com.telvizo.earray8.rest;

import com.telvizo.earray8.pojo.DesignDetails;
import com.telvizo.earray8.pojo.DesignInfo;
import com.telvizo.earray8.pojo.ProbeGroupInfo;
import com.telvizo.earray8.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Client of the design service. This stand-in serves the designs of a local folder, named by the
 * service address it is given (a folder path or a file: URL):
 * <pre>
 * users.properties                    user name = password
 * &lt;design id&gt;/design.properties      name, description, species, applicationType, domainName,
 *                                     designCategory, genomeBuilds (comma separated), platform,
 *                                     readLength, ordered
 * &lt;design id&gt;/files/...               design level files
 * &lt;design id&gt;/probegroups/&lt;id&gt;/...   files of each probe group
 * </pre>
 * An unknown user or a wrong password is refused with IllegalAccessException, an unknown design,
 * genome build or file with FileNotFoundException. A download answers a zip holding the one file.
 */
public class SureDesignExternalAPI {

	private final File root;

	/**
	 * @param url the design service address: here a folder path or file: URL
	 * @param publicKey the service's public key file; not used by the local folder
	 */
	public SureDesignExternalAPI(String url, String publicKey) {
		File folder;
		if (url != null && url.startsWith("file:"))
			folder = new File(URI.create(url));
		else
			folder = new File(url == null ? "" : url);
		this.root = folder;
	}

	public DesignDetails getDesignDetails(String userName, String password, String application, String designId,
			Constants.SD_APIVERSION version) throws IOException, IllegalAccessException {
		return getDesignDetails(userName, password, application, designId, null, version);
	}

	public DesignDetails getDesignDetails(String userName, String password, String application, String designId,
			String genomeBuild, Constants.SD_APIVERSION version) throws IOException, IllegalAccessException {
		File designFolder = designFolder(userName, password, designId, genomeBuild);
		Properties p = designProperties(designFolder);

		HashSet<String> builds = new HashSet<String>();
		for (String build : p.getProperty("genomeBuilds", "").split(","))
			if (!build.trim().isEmpty())
				builds.add(build.trim());
		DesignInfo info = new DesignInfo(p.getProperty("name", designId), p.getProperty("description", ""), designId,
				p.getProperty("species", ""), p.getProperty("applicationType", ""), p.getProperty("domainName", ""), builds);
		info.setDesignCategory(p.getProperty("designCategory", ""));
		info.setOrdered(Boolean.parseBoolean(p.getProperty("ordered", "false")));

		DesignDetails details = new DesignDetails();
		details.setDesignInfo(info);
		details.setPlatform(p.getProperty("platform", ""));
		details.setReadLength(Integer.parseInt(p.getProperty("readLength", "0").trim()));
		details.getFiles().addAll(fileNames(new File(designFolder, "files")));
		File[] groups = new File(designFolder, "probegroups").listFiles(File::isDirectory);
		if (groups != null) {
			Arrays.sort(groups);
			for (File group : groups)
				details.getProbeGroupInfos().add(new ProbeGroupInfo(group.getName(), fileNames(group)));
		}
		return details;
	}

	public InputStream downloadDesignFile(String userName, String password, String application, String designId,
			String fileName) throws IOException, IllegalAccessException {
		return downloadDesignFile(userName, password, application, designId, fileName, null);
	}

	public InputStream downloadDesignFile(String userName, String password, String application, String designId,
			String fileName, String genomeBuild) throws IOException, IllegalAccessException {
		File folder = new File(designFolder(userName, password, designId, genomeBuild), "files");
		return zipOf(child(folder, fileName));
	}

	public InputStream downloadProbeGroupFile(String userName, String password, String application, String designId,
			String probeGroupId, String fileName) throws IOException, IllegalAccessException {
		return downloadProbeGroupFile(userName, password, application, designId, probeGroupId, fileName, null);
	}

	public InputStream downloadProbeGroupFile(String userName, String password, String application, String designId,
			String probeGroupId, String fileName, String genomeBuild) throws IOException, IllegalAccessException {
		File groups = new File(designFolder(userName, password, designId, genomeBuild), "probegroups");
		return zipOf(child(child(groups, probeGroupId), fileName));
	}

	/**
	 * The folder of the design, after checking the user's password, the design and (when given)
	 * that the design is made for the genome build.
	 */
	private File designFolder(String userName, String password, String designId, String genomeBuild)
			throws IOException, IllegalAccessException {
		Properties users = new Properties();
		File usersFile = new File(root, "users.properties");
		if (!usersFile.isFile())
			throw new FileNotFoundException("No design service at " + root);
		try (InputStream in = new FileInputStream(usersFile)) {
			users.load(in);
		}
		String stored = userName == null ? null : users.getProperty(userName);
		if (stored == null || !stored.equals(password))
			throw new IllegalAccessException("Invalid user name or password");
		File folder = child(root, designId);
		if (!new File(folder, "design.properties").isFile())
			throw new FileNotFoundException("Unknown design: " + designId);
		if (genomeBuild != null) {
			String builds = "," + designProperties(folder).getProperty("genomeBuilds", "").replace(" ", "") + ",";
			if (!builds.contains("," + genomeBuild + ","))
				throw new FileNotFoundException("Design " + designId + " is not available for " + genomeBuild);
		}
		return folder;
	}

	private static Properties designProperties(File designFolder) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(designFolder, "design.properties"))) {
			p.load(in);
		}
		return p;
	}

	/** The named entry of the folder; a name that leaves the folder counts as unknown. */
	private static File child(File folder, String name) throws FileNotFoundException {
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || name.equals("."))
			throw new FileNotFoundException("Unknown: " + name);
		File file = new File(folder, name);
		if (!file.exists())
			throw new FileNotFoundException("Unknown: " + name);
		return file;
	}

	private static java.util.List<String> fileNames(File folder) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		File[] files = folder.listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			for (File file : files)
				names.add(file.getName());
		}
		return names;
	}

	private static InputStream zipOf(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
