#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
classes into target/classes, makes the resource package and the libraries' R classes with Debian's
aapt (v1), and tells Robolectric where the package is.

The app's ids are pinned to the hand-kept R.java through a generated public.xml; aapt's own app
R.java is dropped, the libraries' R classes are kept. aapt v1 reads less than the aapt2 that built
the AARs, so their res/ is copied with the few rewrites it needs.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
UNPACKED = os.path.join(TARGET, "aar")
CLASSES = os.path.join(TARGET, "classes")
PUBLIC_RES = os.path.join(TARGET, "public-res")
R_OUT = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.ap_")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
APP_R = os.path.join(ROOT, "src", "main", "java", "com", "zalvaza", "im2sms", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Resource folders for API levels above the framework aapt links against (29).
NEWER_API = re.compile(r"-v(3\d|[4-9]\d)$")


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(CLASSES)
    return out


def fix_values(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def copy_res(src, dst, macros):
    os.makedirs(dst, exist_ok=True)
    for folder in os.listdir(src):
        if NEWER_API.search(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, f))
                continue
            with open(path, encoding="utf-8") as h:
                text = h.read()
            if folder.startswith("values"):
                text = fix_values(text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
            # The framework aapt links against has no android:lStar; an own attribute keeps the
            # styleable's R field (ColorStateListItem_android_lStar) that the library reads.
            text = re.sub(r"<attr name=\"android:lStar\"\s*/>", '<attr name="android_lStar" format="float"/>', text)
            with open(os.path.join(dst, folder, f), "w", encoding="utf-8") as h:
                h.write(text)


def write_public():
    """public.xml with every R.java entry at its id, and each id also defined in values."""
    with open(APP_R, encoding="utf-8") as h:
        java = h.read()
    entries, ids = [], []
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", java, re.S):
        kind = block.group(1)
        for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
            if kind == "style":
                name = name.replace("_", ".")
            entries.append(f'  <public type="{kind}" name="{name}" id="{value}"/>')
            if kind == "id":
                ids.append(f'  <item type="id" name="{name}"/>')
    os.makedirs(os.path.join(PUBLIC_RES, "values"), exist_ok=True)
    with open(os.path.join(PUBLIC_RES, "values", "public.xml"), "w", encoding="utf-8") as h:
        h.write("<resources>\n" + "\n".join(entries + ids) + "\n</resources>\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    res_dirs, packages = [], []
    macros = {}
    unpacked = [unpack(os.path.join(AARS, a)) for a in sorted(os.listdir(AARS)) if a.endswith(".aar")]
    for out in unpacked:
        values = os.path.join(out, "res", "values", "values.xml")
        if os.path.isfile(values):
            with open(values, encoding="utf-8") as h:
                macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", h.read()))
    for out in unpacked:
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as h:
            package = re.search(r"package=\"([^\"]+)\"", h.read()).group(1)
        if package not in packages:
            packages.append(package)
        if os.path.isdir(os.path.join(out, "res")):
            fixed = os.path.join(TARGET, "aar-res", os.path.basename(out))
            if not os.path.isdir(fixed):
                copy_res(os.path.join(out, "res"), fixed, macros)
            res_dirs.append(fixed)
    write_public()
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(R_OUT)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", MANIFEST, "-I", FRAMEWORK, "-S", APP_RES, "-S", os.path.join(PUBLIC_RES)]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-J", R_OUT, "-F", APK, "--extra-packages", ":".join(packages)]
    if subprocess.run(command).returncode:
        sys.exit("aapt failed")
    os.remove(os.path.join(R_OUT, "com", "zalvaza", "im2sms", "R.java"))
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as h:
        h.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n"
                "android_custom_package=com.zalvaza.im2sms\n")


if __name__ == "__main__":
    sys.exit(main())
