#!/usr/bin/env python3
"""Build helper, run by Maven (generate-sources) once maven-dependency-plugin has copied the
AARs to target/aars (the app's) and target/test-aars (test only: androidx.test:monitor, ...).

- Each AAR's classes.jar goes on the class path: its classes are unpacked into target/classes
  (main) or target/test-aar-classes (test only).
- src/main/res is linked with every AAR's res/ in one Debian aapt run, which writes R for the
  app and for each library package to target/generated-sources/r, and the resources apk that
  Robolectric reads (see src/test/resources/com/android/tools/test_config.properties) to
  target/shopcalc-res.apk.
"""
import os
import re
import subprocess
import zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))


def unpack(aar_dir, classes_dir):
    """Unpacks each AAR's manifest and res/ into a folder beside it, its classes into classes_dir."""
    folders = []
    if not os.path.isdir(aar_dir):
        return folders
    stamp = os.path.join(classes_dir, '.aar-classes')
    fresh = not os.path.exists(stamp)
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(n for n in os.listdir(aar_dir) if n.endswith('.aar')):
        folder = os.path.join(aar_dir, name[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            if not os.path.isdir(folder):
                aar.extractall(folder, [m for m in aar.namelist()
                                        if m == 'AndroidManifest.xml' or m.startswith('res/')])
            if fresh and 'classes.jar' in aar.namelist():
                with zipfile.ZipFile(aar.open('classes.jar')) as jar:
                    jar.extractall(classes_dir, [m for m in jar.namelist() if not m.startswith('META-INF/')])
        folders.append(folder)
    open(stamp, 'w').close()
    return folders


unpack('target/test-aars', 'target/test-aar-classes')
res, packages = ['-S', 'src/main/res'], set()
for folder in unpack('target/aars', 'target/classes'):
    if os.path.isdir(os.path.join(folder, 'res')) and os.listdir(os.path.join(folder, 'res')):
        res += ['-S', os.path.join(folder, 'res')]
        with open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8') as manifest:
            packages.add(re.search(r'package="([^"]+)"', manifest.read()).group(1))

os.makedirs('target/generated-sources/r', exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay',
                '--extra-packages', ':'.join(sorted(packages)),
                '-M', 'src/main/AndroidManifest.xml', *res,
                '-I', '/usr/share/android-framework-res/framework-res.apk',
                '-J', 'target/generated-sources/r', '-F', 'target/shopcalc-res.apk'], check=True)
