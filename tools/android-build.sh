#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class path, builds the
# resources with Debian's aapt (R.java and target/resources.apk for Robolectric) and compiles the
# stand-in of the native engine. Argument: the JDK home (for the JNI headers and javac).
set -euo pipefail
JDK="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

RES_ARGS=()
PKGS=com.evmeria.sdk
for scope in main test; do
  out=classes
  [ "$scope" = test ] && out=test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-x/$scope-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$T/$out" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      # aapt v1 reads no <id name="x"/> (aapt2's short form)
      { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
      RES_ARGS+=(-S "$d/res")
      pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.apk" --extra-packages "$PKGS"
"$JDK/bin/javac" -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
echo "android_resource_apk=$(pwd)/$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native/accEngineJni.c \
  -o "$T/native/libaccEngineJni.so"
