#!/usr/bin/env python3
"""Android build steps that Maven lacks, run in generate-sources.

usage: android_build.py PROJECT_DIR AARS_DIR TARGET_DIR
- unpacks each AAR that Maven copied into AARS_DIR, puts its classes.jar (and libs/*.jar) into TARGET/classes;
- copies each AAR's res/ into TARGET/lib-res and rewrites what Debian's aapt (v1) refuses;
- runs aapt once: R.java for com.jalbeza.bible and every library package into
  TARGET/generated-sources/r, and TARGET/resources.ap_ (resources, manifest, assets) that
  Robolectric reads.
"""
import os, re, shutil, subprocess, sys, zipfile

project, aars, target = sys.argv[1:4]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
classes = os.path.join(target, "classes")
lib_res = os.path.join(target, "lib-res")
os.makedirs(classes, exist_ok=True)


def rewrite(res_dir):
    for root, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            s = open(p, encoding="utf-8").read()
            o = s
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            if "/values" not in p:
                s = s.replace('"@id/', '"@+id/')
            s = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, s, flags=re.S)
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
            # android:lStar (API 31) is unknown to aapt's framework: drop it
            s = re.sub(r'\s+android:lStar="[^"]*"', '', s)
            s = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', s)
            s = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
            if s != o:
                open(p, "w", encoding="utf-8").write(s)


def dedupe(m):
    seen, out = set(), []
    for line in m.group(0).split("\n"):
        a = re.search(r'<attr name="([^"]+)"', line)
        if a and a.group(1) in seen and line.strip().endswith("/>"):
            continue
        if a:
            seen.add(a.group(1))
        out.append(line)
    return "\n".join(out)


packages, res_dirs = [], []
marker = os.path.join(target, "aar-classes.done")
unpack_classes = not os.path.exists(marker)
shutil.rmtree(lib_res, ignore_errors=True)
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    aar = os.path.join(aars, name[:-4])
    if not os.path.isdir(aar):
        with zipfile.ZipFile(aar + ".aar") as z:
            z.extractall(aar)
    if unpack_classes:
        jars = [os.path.join(aar, "classes.jar")]
        libs = os.path.join(aar, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    manifest = os.path.join(aar, "AndroidManifest.xml")
    if os.path.exists(manifest):
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if pkg:
            packages.append(pkg.group(1))
    res = os.path.join(aar, "res")
    if os.path.isdir(res) and os.listdir(res):
        dest = os.path.join(lib_res, os.path.basename(aar))
        shutil.copytree(res, dest)
        rewrite(dest)
        res_dirs.append(dest)
open(marker, "w").close()

gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
       "-M", os.path.join(project, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(project, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(project, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", FRAMEWORK, "-F", os.path.join(target, "resources.ap_"),
        "--extra-packages", ":".join(p for p in dict.fromkeys(packages + ["com.onegravity.rteditor"])
                                  if p != "com.jalbeza.bible")]
code = subprocess.call(cmd)
# The styleable index of the dropped android:lStar, which androidx.core's classes read, takes the
# index of the library's own lStar attribute, read the same way.
for root, _, files in os.walk(gen):
    if "R.java" in files:
        p = os.path.join(root, "R.java")
        s = open(p, encoding="utf-8").read()
        o = s
        s = re.sub(r'(\n(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);)',
                   r'\1\n\2public static \3int ColorStateListItem_android_lStar = \4;', s)
        if s != o:
            open(p, "w", encoding="utf-8").write(s)
sys.exit(code)
