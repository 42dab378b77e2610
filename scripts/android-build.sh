#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml calls them in its phases.
#   resources PKG          unpack the AARs, run Debian's aapt over the app's and the AARs' res/ (R.java, resources.ap_)
#   main PKG SOURCES...    compile the listed Kotlin/Java sources, stubs/push and BuildConfig (API_URL from
#                          the environment) into target/classes
#   test PKG               compile src/test and stubs/server into target/test-classes, write Robolectric's test_config
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
step=$1 pkg=$2
shift 2

kotlinc() {
  java -Xmx3g -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -Xskip-metadata-version-check -jvm-target 1.8 -nowarn \
    -Xnullability-annotations=@android.annotation:warn \
    -Xplugin="$T/kotlinc/kotlin-android-extensions-1.7.22.jar" \
    -Xplugin="$T/kotlinc/kotlin-parcelize-compiler-1.7.22.jar" \
    -P plugin:org.jetbrains.kotlin.android:package="$pkg" \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$ROOT/src/main/res" \
    -P plugin:org.jetbrains.kotlin.android:features=views \
    "$@"
}

# Kotlin and Java files under the given folders or files (only those that exist).
sources() {
  local p
  for p in "$@"; do [ -e "$p" ] && find "$p" -name '*.kt' -o -name '*.java'; done | sort
}

case "$step" in
resources)
  rm -rf "$T/aar" "$T/aar-res" "$T/aar-classes" "$T/aar-assets" "$T/gen"
  mkdir -p "$T/aar" "$T/aar-res" "$T/aar-classes" "$T/aar-assets" "$T/gen"
  res_args=() packages=cr.legend.internal.networklogger
  for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar) d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/aar-classes"
    done
    # AAR assets (libphonenumber's metadata) go into the resources file, where the app reads them.
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/aar-assets/"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages="$packages:$p"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 refuses three forms that newer AARs use; rewrite a copy.
      cp -r "$d/res" "$T/aar-res/$n"
      find "$T/aar-res/$n" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$T/aar-res/$n" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$T/aar-res/$n")
    fi
  done
  aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A "$T/aar-assets" -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" --extra-packages "$packages"
  ;;
main)
  rm -rf "$T/classes" && mkdir -p "$T/classes"
  cp=$(cat "$T/classpath-main.txt"):$T/aar-classes
  # BuildConfig.API_URL is a build setting (pom property api.url); the rest of BuildConfig is kept.
  mkdir -p "$T/gen/uae/unilabs"
  sed -E "s#(API_URL = )\"[^\"]*\"#\1\"$API_URL\"#" src/main/java/uae/unilabs/BuildConfig.java > "$T/gen/uae/unilabs/BuildConfig.java"
  # Maven passes app.sources as one space-separated argument.
  read -ra app_sources <<< "$*"
  mapfile -t files < <(sources "${app_sources[@]}" stubs/push "$T/gen" | grep -v '^src/main/java/uae/unilabs/BuildConfig.java$')
  kotlinc -cp "$T/kotlinc/kotlin-stdlib-1.7.22.jar:$cp" -d "$T/classes" "${files[@]}"
  mapfile -t java < <(printf '%s\n' "${files[@]}" | grep '\.java$')
  javac -nowarn -Xlint:-options -source 8 -target 8 -encoding UTF-8 -cp "$T/classes:$cp" -d "$T/classes" "${java[@]}"
  ;;
test)
  mkdir -p "$T/test-classes" && find "$T/test-classes" -mindepth 1 -maxdepth 1 ! -name robolectric.properties -exec rm -rf {} +
  mkdir -p "$T/test-classes/com/android/tools"
  cp=$(cat "$T/classpath-test.txt"):$T/aar-classes:$T/classes
  mapfile -t files < <(sources src/test stubs/server)
  if [ ${#files[@]} -gt 0 ]; then
    kotlinc -cp "$T/kotlinc/kotlin-stdlib-1.7.22.jar:$cp" -d "$T/test-classes" "${files[@]}"
  fi
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
EOF
  ;;
esac
