#!/usr/bin/env bash
# Android resource step for a plain Maven build (no Android SDK, no Gradle).
# Called by maven-antrun-plugin in generate-sources:
#   android-resources.sh <basedir> <build dir> <framework-res.apk>
# 1. unpacks every AAR that maven-dependency-plugin copied to <build>/aar-files/
#    into <build>/aar/<artifactId>/ (plexus-archiver has no 'aar' unarchiver);
# 2. extracts each AAR's classes.jar and libs/*.jar into <build>/classes
#    (so javac and surefire see them: Maven never puts an .aar on a class path),
#    and the classes of test-only AARs (<build>/aar-test-files/) into <build>/test-classes;
# 3. runs aapt once: R.java for the app package and for every AAR that has resources
#    (--extra-packages, so library classes find their own R), and the compiled
#    resources + assets in <build>/resources.ap_ for Robolectric's binary resources mode;
# 4. writes com/android/tools/test_config.properties onto the test class path.
set -euo pipefail
base=$1; build=$2; fwres=$3
jar=${JAVA_HOME:+$JAVA_HOME/bin/}jar
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fwres" ] || { echo "$fwres not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$build/aar" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"
res_args=(); pkgs=()
for f in "$build"/aar-files/*.aar; do
  d="$build/aar/$(basename "$f" .aar)"
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$jar" xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$build/classes" && "$jar" xf "$j" && rm -rf META-INF)
    done
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# test-only AARs (Robolectric's androidx.test monitor...): classes onto the test class path only
for f in "$build"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  d="$build/aar-test/$(basename "$f" .aar)"
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$jar" xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$build/test-classes" && "$jar" xf "$j" && rm -rf META-INF)
    done
    touch "$d/.unpacked"
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: AAR resource packages: $extra"

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fwres" \
  ${extra:+--extra-packages "$extra"} \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys; resources and
# assets both come from the .ap_ (android_merged_resources/_assets are not read).
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_pkg
PROPS
