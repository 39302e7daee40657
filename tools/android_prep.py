#!/usr/bin/env python3
"""Build step for the Maven build (no Android Gradle plugin here).

1. Unpacks each AAR's classes.jar into target/classes, where javac, kotlinc and the tests see it.
2. Copies each AAR's res/ with the changes Debian's API 29 framework-res needs, and runs aapt to
   build the resource package (target/app.ap_) and the libraries' R classes.
3. Writes com/android/tools/test_config.properties for Robolectric.
4. Builds the JNI libraries under native/ and stubs/llama/ (gcc) into target/native.

Usage: android_prep.py <project dir> <target dir>
"""
import io, os, re, shutil, subprocess, sys, tempfile, zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar, zf, classes_dir):
    names = [n for n in zf.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
    for name in names:
        with zipfile.ZipFile(io.BytesIO(zf.read(name))) as jar:
            for entry in jar.namelist():
                if entry.endswith('/') or entry.startswith('META-INF/') and not (
                        entry.startswith('META-INF/services/') or entry.endswith('.kotlin_module')):
                    continue
                dest = os.path.join(classes_dir, entry)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, 'wb') as out:
                    out.write(jar.read(entry))


def copy_res(zf, dest):
    """Copies res/, leaving out -v30+ folders and what API 29's aapt cannot read."""
    count = 0
    for name in zf.namelist():
        if not name.startswith('res/') or name.endswith('/'):
            continue
        folder = name.split('/')[1]
        m = re.search(r'-v(\d+)', folder)
        if m and int(m.group(1)) >= 30:
            continue
        data = zf.read(name)
        if name.endswith('.xml'):
            text = data.decode('utf-8')
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            data = text.encode('utf-8')
        out = os.path.join(dest, name[len('res/'):])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'wb') as f:
            f.write(data)
        count += 1
    return count


# Rime data the bundled schemas (src/main/assets/rime/*.schema.yaml) need, taken from Debian packages:
# rime-data-luna-pinyin (dictionary), librime-data (essay.txt vocabulary), libopencc-data (t2s).
RIME_DEBIAN_DATA = [
    ('/usr/share/rime-data/luna_pinyin.dict.yaml', 'luna_pinyin.dict.yaml'),
    ('/usr/share/rime-data/essay.txt', 'essay.txt'),
    ('/usr/share/opencc/t2s.json', 'opencc/t2s.json'),
    ('/usr/share/opencc/TSPhrases.ocd2', 'opencc/TSPhrases.ocd2'),
    ('/usr/share/opencc/TSCharacters.ocd2', 'opencc/TSCharacters.ocd2'),
]


def copy_rime_data(project):
    rime_assets = os.path.join(project, 'src/main/assets/rime')
    for src, rel in RIME_DEBIAN_DATA:
        dest = os.path.join(rime_assets, rel)
        if os.path.exists(src) and not os.path.exists(dest):
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copyfile(src, dest)
    prebuild_rime_data(rime_assets)


def prebuild_rime_data(rime_assets):
    # librime takes up-to-date tables from <shared>/build instead of compiling them on the device
    # (a few seconds per start otherwise); rime_deployer (librime-bin) compiles them here.
    build_dir = os.path.join(rime_assets, 'build')
    sources = [os.path.join(rime_assets, f) for f in os.listdir(rime_assets) if os.path.isfile(os.path.join(rime_assets, f))]
    if not shutil.which('rime_deployer') or not sources:
        return
    if os.path.isdir(build_dir) and os.path.getmtime(build_dir) >= max(os.path.getmtime(f) for f in sources):
        return
    shutil.rmtree(build_dir, ignore_errors=True)
    with tempfile.TemporaryDirectory() as user_dir:
        subprocess.run(['rime_deployer', '--build', user_dir, rime_assets, build_dir], check=True, capture_output=True)


def build_native(project, target):
    out_dir = os.path.join(target, 'native')
    os.makedirs(out_dir, exist_ok=True)
    java_home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    includes = ['-I' + os.path.join(java_home, 'include'), '-I' + os.path.join(java_home, 'include', 'linux')]
    # The app's own JNI code, and the stand-in for the llama.cpp binding.
    roots = [os.path.join(project, 'native'), os.path.join(project, 'stubs', 'llama')]
    for src_dir in sorted(os.path.join(r, d) for r in roots if os.path.isdir(r) for d in os.listdir(r)):
        lib = os.path.basename(src_dir)
        sources = sorted(os.path.join(src_dir, f) for f in os.listdir(src_dir) if f.endswith('.c'))
        if not sources:
            continue
        flags_file = os.path.join(src_dir, 'libs.txt')
        libs = open(flags_file).read().split() if os.path.exists(flags_file) else []
        cmd = ['gcc', '-shared', '-fPIC', '-O2', *includes, '-o', os.path.join(out_dir, f'lib{lib}.so'), *sources, *libs]
        subprocess.run(cmd, check=True)
        for wanted in libs:
            # A library loaded by name (System.loadLibrary("rime")) must sit in java.library.path too.
            if wanted.startswith('-l'):
                link_system_library(wanted[2:], out_dir)


def link_system_library(name, out_dir):
    found = subprocess.run(['gcc', f'-print-file-name=lib{name}.so'], capture_output=True, text=True).stdout.strip()
    if os.path.isabs(found) and os.path.exists(found):
        link = os.path.join(out_dir, f'lib{name}.so')
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.path.realpath(found), link)


def main():
    project, target = sys.argv[1], sys.argv[2]
    classes = os.path.join(target, 'classes')
    gen = os.path.join(target, 'generated-sources', 'r')
    res_root = os.path.join(target, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen, exist_ok=True)

    copy_rime_data(project)
    res_dirs, packages = [], []
    aar_dir = os.path.join(target, 'aar')
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith('.aar'):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as zf:
            unpack_classes(aar, zf, classes)
            names = zf.namelist()
            if 'R.txt' in names and 'AndroidManifest.xml' in names:
                manifest = zf.read('AndroidManifest.xml').decode('utf-8')
                pkg = re.search(r'package="([^"]+)"', manifest)
                if pkg and zf.read('R.txt').strip():
                    packages.append(pkg.group(1))
            dest = os.path.join(res_root, aar[:-4])
            if copy_res(zf, dest):
                res_dirs.append(dest)

    cmd = ['aapt', 'package', '-f', '-m', '-J', gen,
           '-M', os.path.join(project, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(project, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(project, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    apk = os.path.join(target, 'app.ap_')
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(sorted(set(packages))),
            '-I', FRAMEWORK_RES, '-F', apk]
    subprocess.run(cmd, check=True)
    # The committed R.java is the one copy of com.elsalin.ime.R.
    os.remove(os.path.join(gen, 'com', 'elsalin', 'ime', 'R.java'))

    config_dir = os.path.join(target, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write(f"android_merged_manifest={os.path.join(project, 'src/main/AndroidManifest.xml')}\n")
        f.write(f"android_merged_resources={os.path.join(project, 'src/main/res')}\n")
        f.write(f"android_merged_assets={assets}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write("android_custom_package=com.elsalin.ime\n")

    build_native(project, target)


if __name__ == '__main__':
    main()
