#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars and compiles the app's resources with theirs.

The classes of each AAR go to target/classes (test ones to target/test-classes), its files to
target/aar/<name>. Debian's aapt writes R for the app and each library package to target/generated-sources/r, the resources to
target/resources.ap_, and Robolectric's com/android/tools/test_config.properties.
Old aapt rejects a few newer forms in the library resources; a copy of each res/ is rewritten first.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_PACKAGE = "org.quatanor.android.keleshtracker"
KEEP_OWN_R = {"androidx.cardview"}  # src/main/java/androidx/cardview/R.java is in the project
OWN_R = os.path.join(ROOT, "src/main/java/androidx/cardview/R.java")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def pin_own_r_ids():
    """A public.xml that gives the resources named in the project's own R.java the ids it holds.
    Old aapt wants attr as the first type, so the attrs (0x7f04....) cannot be pinned."""
    text = open(OWN_R).read()
    lines = []
    for kind, body in re.findall(r"class (color|dimen|style) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            name = name.replace("_", ".") if kind == "style" else name
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value)))
    folder = os.path.join(T, "public-res", "values")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "public.xml"), "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))
    return os.path.dirname(folder)


def res_copy(lib):
    return os.path.join(T, "aar-res", os.path.basename(lib))


def newer_than_29(folder):
    return any(int(v) >= 30 for v in re.findall(r"-v(\d+)\b", folder))


def copy_library_res(libs):
    macros = {}
    for lib in libs:
        for f in glob.glob(os.path.join(lib, "res", "values*", "*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()):
                macros[name] = value
    def expand(text):
        for _ in range(5):
            text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], text)
        return text
    for lib in libs:
        dest = res_copy(lib)
        shutil.rmtree(dest, ignore_errors=True)
        for src in glob.glob(os.path.join(lib, "res", "*")):
            folder = os.path.basename(src)
            if newer_than_29(folder):
                continue
            os.makedirs(os.path.join(dest, folder))
            for f in os.listdir(src):
                path = os.path.join(src, f)
                if not f.endswith(".xml"):
                    shutil.copy(path, os.path.join(dest, folder, f))
                    continue
                text = expand(open(path, encoding="utf-8").read())
                if folder.startswith("values"):
                    text = re.sub(r"<macro name=[^>]*>[^<]*</macro>", "", text)
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
                    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                elif folder.startswith("layout"):
                    text = re.sub(r'"@id/', '"@+id/', text)
                open(os.path.join(dest, folder, f), "w", encoding="utf-8").write(text)


def unpack_aars():
    for scope, classes in (("compile", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aars", scope, "*.aar"))):
            dest = os.path.join(T, "aar", os.path.basename(aar)[:-4])
            if os.path.isdir(dest):
                continue
            zipfile.ZipFile(aar).extractall(dest)
            for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(os.path.join(T, classes), [n for n in z.namelist() if not n.startswith("META-INF/")])


def main():
    unpack_aars()
    libs = [os.path.join(T, "aar", os.path.basename(aar)[:-4])
            for aar in sorted(glob.glob(os.path.join(T, "aars", "compile", "*.aar")))]
    libs = [lib for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    packages = []
    for lib in libs:
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read()).group(1)
        if package not in KEEP_OWN_R and package != R_PACKAGE and package not in packages:
            packages.append(package)
    res_dirs = [res_copy(lib) for lib in libs]
    if not all(os.path.isdir(d) for d in res_dirs):
        copy_library_res(libs)
    gen = os.path.join(T, "generated-sources", "r")
    apk = os.path.join(T, "resources.ap_")
    inputs = [MANIFEST, OWN_R, __file__] + \
        [os.path.join(d, f) for d, _, files in os.walk(os.path.join(ROOT, "src/main/res")) for f in files + ["."]]
    if os.path.exists(apk) and os.path.isdir(gen) and os.path.getmtime(apk) > max(map(os.path.getmtime, inputs)):
        return   # up to date
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", MANIFEST,
           "-S", os.path.join(ROOT, "src/main/res"), "-S", pin_own_r_ids()]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--auto-add-overlay", "-I", FRAMEWORK, "-F", apk,
            "--extra-packages", ":".join(packages), "--custom-package", R_PACKAGE]
    if subprocess.call(cmd) != 0:
        sys.exit(1)
    config = os.path.join(T, "generated-test-resources", "config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
        f.write("android_custom_package=%s\n" % R_PACKAGE)


main()
