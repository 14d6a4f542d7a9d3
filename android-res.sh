#!/usr/bin/env bash
# Called by the Maven build (pom.xml, generate-sources) with the build folder as $1.
# Unpacks each AAR that maven-dependency-plugin copied to $1/aar: its classes go where javac and
# kotlinc look (androidx.test's, which only the tests use, to the test classes), and aapt
# compiles the app's res/ with the AARs' res/ into $1/resources.ap_, writing R.java for the app and
# for each library package. Robolectric finds the manifest and that package through
# com/android/tools/test_config.properties.
set -eu
target=$1
res=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $(basename "$dir") in
    monitor|espresso-idling-resource) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  mkdir -p "$classes" && (cd "$classes" && jar xf "$dir/classes.jar")
  # support-compat is there for the classes Dexter calls, which use no resources; its attributes
  # clash with androidx core's.
  if [ -d "$dir/res" ] && [ "$(basename "$dir")" != support-compat ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=eu.renrotix.thundersimulator
PROPERTIES
