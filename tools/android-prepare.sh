#!/usr/bin/env bash
# Android part of the Maven build (no Android Gradle plugin here):
# unpacks the aars' classes onto the class path, compiles and links the resources with Debian's
# aapt2, generates R (app and library packages) and BuildConfig, and writes the file that tells
# Robolectric where the manifest and the resource apk are.
# Usage: android-prepare.sh <project dir> <build dir> <android-all jar>
set -euo pipefail
base=$1
target=$2
android_all=$3
AAPT2=${AAPT2:-aapt2}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=${ANDROID_MANIFEST:-$base/src/main/AndroidManifest.xml}
res=${ANDROID_RES:-$base/src/main/res}
assets=${ANDROID_ASSETS:-$base/src/main/assets}
java_src=${JAVA_SOURCES:-$base/src/main/java}
work=$target/android
gen=$target/generated-sources/android-r
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

rm -rf "$work/lib" "$work/flat" "$gen"
mkdir -p "$work/lib" "$work/flat" "$gen" "$target/classes" "$target/test-classes"

extract() { # zip, destination
    if command -v unzip >/dev/null; then
        unzip -qo "$1" -d "$2"
    else
        (cd "$2" && jar xf "$1")
    fi
}

# 1. classes of every aar (and its libs/*.jar) into the class output
unpack() { # aar, classes destination
    local dir=$work/lib/$(basename "$1" .aar) jar
    mkdir -p "$dir"
    extract "$1" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && extract "$jar" "$2"
    done
    rm -rf "$2/META-INF"
}
for aar in "$work"/aar/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/classes"; done
for aar in "$work"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

# javac sees the framework's hidden methods in android-all; hide those that app classes redeclare
java "$base/tools/HideApi.java" "$android_all" "$target/classes" \
    android.content.Context android.content.ContextWrapper -- getUser

# 2. resources: libraries first (ordered by the size of their R.txt, so dependencies come
#    before the libraries that use them), the app last
overlays=()
for dir in $(for d in "$work"/lib/*/; do
                 n=0; [ -f "$d/R.txt" ] && n=$(wc -l < "$d/R.txt"); echo "$n $d"
             done | sort -n | cut -d' ' -f2); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        zip=$work/flat/$(basename "$dir").zip
        "$AAPT2" compile --dir "$dir/res" -o "$zip"
        overlays+=(-R "$zip")
    fi
done
"$AAPT2" compile --dir "$res" -o "$work/flat/app.zip"
overlays+=(-R "$work/flat/app.zip")

# R packages that the libraries' bytecode (unpacked above) and the app's sources read
extra=$( { grep -rhoaE '[a-z][a-z0-9_]*(/[a-z0-9_]+)*/R\$[a-z]+' "$target/classes" \
               | sed 's#/R\$.*##; s#/#.#g'
           grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z0-9_]+)+\.R\b' "$java_src" | sed 's#\.R$##'
         } | sort -u | grep -vxF -e android -e "$pkg" | paste -sd: - || true)

asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")
"$AAPT2" link -I "$FRAMEWORK_RES" --manifest "$manifest" --auto-add-overlay \
    "${overlays[@]}" "${asset_args[@]}" \
    --java "$gen" ${extra:+--extra-packages "$extra"} \
    --output-text-symbols "$work/R.txt" -o "$work/resources.ap_"

# 3. BuildConfig, unless the sources hold one
pkg_dir=${pkg//.//}
if [ ! -f "$java_src/$pkg_dir/BuildConfig.java" ]; then
    code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$manifest" | head -1)
    name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$manifest" | head -1)
    mkdir -p "$gen/$pkg_dir"
    cat > "$gen/$pkg_dir/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "$pkg";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = ${code:-1};
    public static final String VERSION_NAME = "${name:-1.0}";
}
EOF
fi

# 4. what Robolectric reads to find the manifest, the resources and the R package
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=$pkg
EOF
