// Prepares Android AAR dependencies for a plain-Maven + Robolectric build (no Android SDK, no Gradle).
// Run with the Java 11+ single-file launcher (see pom.xml, exec-maven-plugin):
//   java AarPrep.java <aarDir> <workDir> <appManifest> <appRes> <appAssets> <androidJar> <classesOut> <genDir> <apkOut> <testConfigOut> [nonFinalIds=true]
// 1. unzips every AAR found in <aarDir> (copied there by maven-dependency-plugin:copy-dependencies -DincludeTypes=aar)
// 2. extracts each AAR's classes.jar and libs/*.jar into <classesOut> (= target/classes, which is on every class path)
// 3. copies each AAR's res/ with fix-ups that aapt v1 needs (<id> tags, <macro> inlining, duplicate styleable attrs, inline <aapt:attr>)
// 4. merges the libraries' manifests (<application> children, <uses-permission>) into the app manifest (simple merge)
// 5. runs aapt v1 -> R.java for the app package + every library package, and the resources apk
// 6. writes com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * All run state lives in main's locals; the static helpers receive paths, the shared macro map and
 * DOM nodes as arguments.
 */
public class AarPrep {
  /**
   * These URIs are compared against parsed namespaces in extractInline, isRemoved and stripTools,
   * so they only match in namespace-aware documents.
   */
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  /**
   * The steps must run in this order. The macro map has to be complete before any res copy, and
   * the merged manifest has to exist before aapt reads it. gen is cleared only just before aapt
   * runs.
   */
  public static void main(String[] a) throws Exception {
    Path aarDir = Paths.get(a[0]), work = Paths.get(a[1]), appManifest = Paths.get(a[2]), appRes = Paths.get(a[3]),
        appAssets = Paths.get(a[4]), androidJar = Paths.get(a[5]), classesOut = Paths.get(a[6]), gen = Paths.get(a[7]),
        apk = Paths.get(a[8]), testConfig = Paths.get(a[9]);
    // With exactly ten arguments nonFinal stays true. Any value other than a case-insensitive
    // "true" turns it off, so "false" or "no" both do. Arguments from the twelfth on are extra R
    // packages.
    boolean nonFinal = a.length <= 10 || Boolean.parseBoolean(a[10]);
    LinkedHashSet<String> extraPkgs = new LinkedHashSet<>();
    for (int i = 11; i < a.length; i++) extraPkgs.add(a[i]);
    // The work folder is wiped so unpacked AARs and fixed resources from a previous run do not
    // linger. classesOut is not wiped, so its existing files stay and are overwritten entry by
    // entry.
    deleteTree(work);
    Files.createDirectories(work);
    Files.createDirectories(classesOut);
    List<Path> aars = new ArrayList<>();
    if (Files.isDirectory(aarDir)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
    // Directory listing order is unspecified; sorting by path makes library order, jar overwrite
    // order and -S order repeatable.
    Collections.sort(aars);
    String appPkg = readDoc(appManifest).getDocumentElement().getAttribute("package");
    Map<String, String> macros = new HashMap<>();
    List<Path> libRoots = new ArrayList<>();
    for (Path aar : aars) {
      // Each AAR unpacks into a folder named after its file without the suffix, so core-1.aar goes
      // to work/aars/core-1.
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = work.resolve("aars").resolve(name);
      unzip(aar, dir);
      libRoots.add(dir);
      // All jars land in one folder, so a class present in two AARs keeps the copy from the AAR
      // extracted last.
      for (Path jar : jarsOf(dir)) extractJar(jar, classesOut);
      Path rtxt = dir.resolve("R.txt");
      String pkg = readDoc(dir.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
      // A library gets its own R class only when its R.txt exists, is non-empty, and its package
      // differs from the app's. The set drops repeats and keeps command-line packages first.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !pkg.equals(appPkg)) extraPkgs.add(pkg);
      // Macros from all libraries go into one map, where a later put replaces an earlier one. The
      // app's macros are added last, so an app macro wins over a library macro of the same name.
      collectMacros(dir.resolve("res"), macros);
    }
    collectMacros(appRes, macros);
    // resources: app first (highest priority), then libraries
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors"));
    // With --non-constant-id the R fields that aapt writes are not compile-time constants.
    if (nonFinal) cmd.add("--non-constant-id");
    Path merged = work.resolve("AndroidManifest.xml");
    // The merged manifest must be written here, before aapt runs, because -M points at it.
    mergeManifests(appManifest, libRoots, appPkg, merged);
    cmd.addAll(List.of("-M", merged.toString(), "-I", androidJar.toString(), "-J", gen.toString(), "-F", apk.toString()));
    // Fixed app resources go to work/res/_app, next to one folder per library named after its AAR.
    Path fixedApp = work.resolve("res").resolve("_app");
    if (Files.isDirectory(appRes)) { copyRes(appRes, fixedApp, macros); cmd.addAll(List.of("-S", fixedApp.toString())); }
    for (Path lib : libRoots) {
      Path res = lib.resolve("res");
      // A library whose res tree holds no regular file adds no -S folder.
      if (!hasFiles(res)) continue;
      Path fixed = work.resolve("res").resolve(lib.getFileName().toString());
      copyRes(res, fixed, macros);
      cmd.addAll(List.of("-S", fixed.toString()));
    }
    // assets: app assets plus library assets
    if (Files.isDirectory(appAssets)) cmd.addAll(List.of("-A", appAssets.toString()));
    for (Path lib : libRoots) if (hasFiles(lib.resolve("assets"))) cmd.addAll(List.of("-A", lib.resolve("assets").toString()));
    // aapt writes an R.java for each package listed here; the packages are joined with ':', as in
    // a.b:c.d.
    if (!extraPkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", extraPkgs)));
    // gen is emptied so R files for packages no longer listed do not survive from an earlier run.
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    // The command is saved, joined by spaces without quoting, so a failed run can be inspected and
    // repeated; the error below names this file.
    Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes());
    // inheritIO sends aapt's output straight to this process's console, and waitFor blocks until
    // aapt exits.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc + " (command in " + work.resolve("aapt-command.txt") + ")");
    Files.createDirectories(testConfig.getParent());
    // Robolectric reads these keys from the properties file; the paths are absolute so they hold
    // whatever the test's working directory is.
    String props = "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPkg + "\n";
    Files.write(testConfig, props.getBytes());
    System.out.println("[AarPrep] " + aars.size() + " AARs, " + extraPkgs.size() + " library R packages, resources: " + apk);
  }

  // ---------- AAR / jar handling ----------
  static List<Path> jarsOf(Path dir) throws IOException {
    List<Path> r = new ArrayList<>();
    if (Files.exists(dir.resolve("classes.jar"))) r.add(dir.resolve("classes.jar"));
    Path libs = dir.resolve("libs");
    if (Files.isDirectory(libs)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) { ds.forEach(r::add); }
    return r;
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // An entry such as ../x normalizes to a path outside dest and is skipped.
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) continue;
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        // Parent folders are created for each file because an archive need not contain separate
        // directory entries.
        Files.createDirectories(out.getParent());
        // Files.copy reads the current entry up to its end and leaves the zip stream open for the
        // next getNextEntry.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void extractJar(Path jar, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // Per-jar metadata is skipped: each jar's manifest, module-info.class at any depth, and
        // signature files directly under META-INF. Flattened into one folder, these would collide
        // and the last one would replace the rest.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
            || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest)) continue;
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---------- resources ----------
  static boolean hasFiles(Path d) throws IOException {
    // A folder that holds only empty subfolders counts as having no files.
    if (!Files.isDirectory(d)) return false;
    try (var s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void collectMacros(Path res, Map<String, String> macros) throws Exception {
    if (!Files.isDirectory(res)) return;
    // Only values* folders directly under res and their *.xml files are read. Qualifiers are
    // ignored, so if the same macro name appears in values and values-v31, whichever file is read
    // last wins.
    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
      for (Path d : dirs) try (DirectoryStream<Path> fs = Files.newDirectoryStream(d, "*.xml")) {
        for (Path f : fs) {
          String s = Files.readString(f);
          // A plain text search skips parsing files that cannot contain a macro.
          if (!s.contains("<macro")) continue;
          NodeList nl = readDoc(f).getElementsByTagName("macro");
          for (int i = 0; i < nl.getLength(); i++) {
            Element m = (Element) nl.item(i);
            // The stored value is the trimmed text, so <macro name="m"> @string/x </macro> stores
            // m -> @string/x.
            macros.put(m.getAttribute("name"), m.getTextContent().trim());
          }
        }
      }
    }
  }

  static String resolveMacro(String v, Map<String, String> macros, int depth) {
    // Chains are followed: with m1 -> @macro/m2 and m2 -> @string/x, @macro/m1 resolves to
    // @string/x. After 21 lookups the value is returned as is, which ends a cycle such as m ->
    // @macro/m. An unknown name comes back unchanged, and substring(7) cuts off the @macro/
    // prefix.
    if (depth > 20 || !v.startsWith("@macro/")) return v;
    String r = macros.get(v.substring(7));
    return r == null ? v : resolveMacro(r, macros, depth + 1);
  }

  static void copyRes(Path src, Path dst, Map<String, String> macros) throws Exception {
    try (var walk = Files.walk(src)) {
      for (Path f : (Iterable<Path>) walk::iterator) {
        if (!Files.isRegularFile(f)) continue;
        // Files lying directly in src or nested deeper give a different name count and are left
        // out of the copy.
        Path rel = src.relativize(f);
        if (rel.getNameCount() != 2) continue; // res/<type-config>/<file>
        Path out = dst.resolve(rel);
        Files.createDirectories(out.getParent());
        String dirName = rel.getName(0).toString();
        // Non-XML files, such as PNG images, are copied byte for byte.
        if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
        Document doc = readDoc(f);
        // Macros are replaced before the inline extraction below, so extracted files already carry
        // resolved values.
        boolean changed = replaceMacroRefs(doc.getDocumentElement(), macros);
        // values folders get the tag fix-ups. Every other folder gets inline extraction followed
        // by @id rewriting, and that rewriting only reaches what stays in this file.
        if (dirName.startsWith("values")) changed |= fixValues(doc);
        else {
          changed |= extractInline(doc, out, dirName);
          changed |= forwardIds(doc.getDocumentElement()); // aapt v1: @id/x used before @+id/x declares it
        }
        // A file with no change is copied rather than re-serialized, so it keeps its original
        // bytes.
        if (changed) writeDoc(doc, out); else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static boolean replaceMacroRefs(Element e, Map<String, String> macros) {
    boolean changed = false;
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr at = (Attr) attrs.item(i);
      // An attribute value must start exactly with @macro/, while text nodes are trimmed first.
      // changed is set even for an unknown macro, which is then written back unchanged.
      if (at.getValue().startsWith("@macro/")) { at.setValue(resolveMacro(at.getValue(), macros, 0)); changed = true; }
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) changed |= replaceMacroRefs((Element) c, macros);
      else if (c instanceof Text && c.getNodeValue().trim().startsWith("@macro/")) {
        // The text node gets the trimmed, resolved value, so any surrounding whitespace is lost.
        c.setNodeValue(resolveMacro(c.getNodeValue().trim(), macros, 0)); changed = true;
      }
    }
    return changed;
  }

  static boolean forwardIds(Element e) {
    boolean changed = false;
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr at = (Attr) attrs.item(i);
      // Every attribute is rewritten whatever its namespace, so layout_below="@id/title" becomes
      // "@+id/title", which declares the id wherever it is first seen.
      if (at.getValue().startsWith("@id/")) { at.setValue("@+id/" + at.getValue().substring(4)); changed = true; }
    }
    for (Element c : children(e)) changed |= forwardIds(c);
    return changed;
  }

  /** values/*.xml: <id name=x/> -> <item type="id" name=x/>; drop <macro>; de-duplicate attrs in a declare-styleable. */
  static boolean fixValues(Document doc) {
    boolean changed = false;
    Element root = doc.getDocumentElement();
    List<Element> kids = new ArrayList<>();
    // Children are listed first because removing or replacing a node while walking sibling links
    // would end the walk at that node.
    for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) kids.add((Element) c);
    for (Element k : kids) {
      switch (k.getTagName()) {
        case "macro":
        case "overlayable":
        case "staging-public-group":
        case "staging-public-group-final":
          // These elements are dropped together with their content.
          root.removeChild(k); changed = true; break;
        case "id": {
          // Only the name carries over to the new item; any other attributes or content of the id
          // element are dropped.
          Element item = doc.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", k.getAttribute("name"));
          root.replaceChild(item, k); changed = true; break;
        }
        case "dimen": {
          // For example, <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
          // name="w">50%</item>; other dimen values are left as they are.
          String v = k.getTextContent().trim();
          if (v.endsWith("%")) { // aapt2 accepts a fraction in <dimen>; aapt v1 needs an explicit format
            Element item = doc.createElement("item");
            item.setAttribute("type", "dimen");
            item.setAttribute("format", "fraction");
            item.setAttribute("name", k.getAttribute("name"));
            item.setTextContent(v);
            root.replaceChild(item, k); changed = true;
          }
          break;
        }
        case "declare-styleable": {
          Set<String> seen = new HashSet<>();
          List<Element> attrs = new ArrayList<>();
          for (Node c = k.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) attrs.add((Element) c);
          for (Element at : attrs) {
            // The first child with a given name is kept and later ones are removed, so two attr
            // name="x" children leave one. Every element child counts here, not just attr.
            if (!seen.add(at.getAttribute("name"))) { k.removeChild(at); changed = true; continue; }
            // aapt v1 refuses to re-declare a framework attr's format inside a styleable
            if (at.getAttribute("name").startsWith("android:") && (at.hasAttribute("format") || at.hasChildNodes())) {
              // For example, <attr name="android:textSize" format="dimension"/> becomes <attr
              // name="android:textSize"/>, and any enum or flag children are removed too.
              at.removeAttribute("format");
              while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
              changed = true;
            }
          }
          break;
        }
        // All other tags are kept as they are.
        default:
      }
    }
    return changed;
  }

  /** Inline <aapt:attr name="android:drawable"><vector/></aapt:attr> -> separate file + attribute reference (what aapt2 does). */
  static boolean extractInline(Document doc, Path out, String dirName) throws Exception {
    String base = out.getFileName().toString().replaceAll("\\.xml$", "");
    // The resource type is the folder name up to the first '-', so drawable-v24 gives drawable;
    // extracted files are written to that same folder.
    String type = dirName.contains("-") ? dirName.substring(0, dirName.indexOf('-')) : dirName;
    // One counter in an array is shared through the recursion, so names stay unique within the
    // source file: icon_aapt_inline_0, icon_aapt_inline_1 and so on.
    int[] counter = {0};
    return extractInline(doc.getDocumentElement(), out.getParent(), base, type, counter);
  }

  static boolean extractInline(Element e, Path dir, String base, String type, int[] counter) throws Exception {
    boolean changed = false;
    List<Element> kids = new ArrayList<>();
    // Children are listed first because an aapt:attr child is removed inside the loop.
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) kids.add((Element) c);
    for (Element k : kids) {
      if (AAPT_NS.equals(k.getNamespaceURI()) && "attr".equals(k.getLocalName())) {
        Element inner = null;
        // Only the first element child is extracted; any further ones are dropped along with the
        // aapt:attr.
        for (Node c = k.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { inner = (Element) c; break; }
        String attrName = k.getAttribute("name");
        e.removeChild(k);
        changed = true;
        // An aapt:attr with no element child is simply removed.
        if (inner == null) continue;
        String newName = base + "_aapt_inline_" + (counter[0]++);
        Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        nd.appendChild(nd.importNode(inner, true));
        Element nr = nd.getDocumentElement();
        // The android and aapt prefixes are declared on the new root so the extracted file stands
        // alone.
        nr.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
        nr.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:aapt", AAPT_NS);
        // Nested aapt:attr elements inside the extracted element are pulled out before it is
        // written, and they take the next counter values.
        extractInline(nr, dir, base, type, counter);
        writeDoc(nd, dir.resolve(newName + ".xml"));
        String ref = "@" + type + "/" + newName;
        // For example, name="android:drawable" on an animated-vector sets
        // android:drawable="@drawable/avd_aapt_inline_0" in the android namespace. Names without
        // that prefix are set without a namespace.
        if (attrName.startsWith("android:")) e.setAttributeNS(ANDROID_NS, attrName, ref);
        else e.setAttribute(attrName, ref);
      } else {
        changed |= extractInline(k, dir, base, type, counter);
      }
    }
    return changed;
  }

  // ---------- manifest ----------
  static String key(Element c) { return c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name"); }

  /** Simple manifest merge: library <uses-permission> and <application> children are added unless the app declares the
   *  same tag+android:name; for a component the app also declares, the library's <meta-data> children are added
   *  (androidx.startup initializers); app elements marked tools:node="remove" suppress the library's element. */
  static void mergeManifests(Path appManifest, List<Path> libs, String appPkg, Path out) throws Exception {
    Document doc = readDoc(appManifest);
    Element root = doc.getDocumentElement();
    Element app = firstChild(root, "application");
    // An application element is created when the app lacks one, so library children have somewhere
    // to go.
    if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
    for (Path lib : libs) {
      Path m = lib.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      // Only ${applicationId} is replaced, as plain text before parsing; other placeholders stay
      // literal.
      String text = Files.readString(m).replace("${applicationId}", appPkg);
      Document ld = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
      for (Element c : children(ld.getDocumentElement())) {
        // Permissions go at root level before the application element. A repeat is blocked by the
        // app's own entry or by one already added from an earlier library. An app entry marked
        // tools:node="remove" also blocks it, and that entry is dropped later.
        if (c.getTagName().equals("uses-permission") && find(root, key(c)) == null && !isRemoved(c))
          root.insertBefore(doc.importNode(c, true), app);
      }
      Element la = firstChild(ld.getDocumentElement(), "application");
      if (la == null) continue;
      for (Element c : children(la)) {
        if (isRemoved(c)) continue;
        Element existing = find(app, key(c));
        // A component the app lacks is copied whole.
        if (existing == null) { app.appendChild(doc.importNode(c, true)); continue; }
        // A component the app marks for removal takes nothing from the library.
        if (isRemoved(existing)) continue;
        for (Element md : children(c)) {
          if (!md.getTagName().equals("meta-data") || isRemoved(md)) continue;
          // Only meta-data children not yet present in the app's component are added; the
          // component's other children and attributes keep the app's values.
          if (find(existing, key(md)) == null) existing.appendChild(doc.importNode(md, true));
        }
      }
    }
    // Removal runs only after all libraries are merged, because removed app elements act as
    // markers during the merge. Tools attributes are stripped after that, since stripping first
    // would erase tools:node.
    dropRemoved(root);
    stripTools(root);
    writeDoc(doc, out);
  }

  static Element find(Element parent, String key) {
    // Only direct children are searched, and the first match is returned.
    for (Element c : children(parent)) if (key(c).equals(key)) return c;
    return null;
  }

  static void dropRemoved(Element e) {
    // children returns a copy, so removing during the loop works; a removed element's subtree is
    // not visited.
    for (Element c : children(e)) { if (isRemoved(c)) e.removeChild(c); else dropRemoved(c); }
  }

  static boolean isRemoved(Element e) { return "remove".equals(e.getAttributeNS(TOOLS_NS, "node")); }

  static Element stripTools(Element e) {
    List<Attr> rm = new ArrayList<>();
    NamedNodeMap at = e.getAttributes();
    // Matching attributes are collected first because the attribute map is live, and removing
    // while indexing would skip entries. The xmlns:tools declaration sits in the xmlns namespace,
    // so it stays.
    for (int i = 0; i < at.getLength(); i++) { Attr x = (Attr) at.item(i); if (TOOLS_NS.equals(x.getNamespaceURI())) rm.add(x); }
    for (Attr x : rm) e.removeAttributeNode(x);
    for (Element c : children(e)) stripTools(c);
    return e;
  }

  static List<Element> children(Element e) {
    List<Element> r = new ArrayList<>();
    // A fresh list is returned, so callers may remove or replace nodes while looping over it.
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) r.add((Element) c);
    return r;
  }

  static Element firstChild(Element e, String tag) {
    for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  // ---------- xml io ----------
  static Document readDoc(Path p) throws Exception {
    // Parsing is namespace-aware, which the namespace URI checks elsewhere depend on.
    DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultNSInstance();
    return f.newDocumentBuilder().parse(p.toFile());
  }

  static void writeDoc(Document d, Path p) throws Exception {
    Files.createDirectories(p.getParent());
    // An identity transform writes the DOM out as UTF-8 and adds no indentation.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try (OutputStream os = Files.newOutputStream(p)) { t.transform(new DOMSource(d), new StreamResult(os)); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse path order puts each child before its parent folder, so every folder is already
    // empty when its turn comes.
    try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
}
