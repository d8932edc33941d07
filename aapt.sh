#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar-*, puts their
# classes on the class path (test-only ones in test-classes), makes R with Debian's aapt and tells
# Robolectric where the linked resources and the manifest are.
set -e
t=$PWD/target; res=(); pk=()
for d in main test; do
  out=$t/classes; [ $d = test ] && out=$t/test-classes
  mkdir -p "$out"
  for a in "$t"/aar-$d/*.aar; do
    [ -e "$a" ] || continue
    x=$t/aarx/$(basename "$a" .aar); rm -rf "$x"; mkdir -p "$x"; (cd "$x" && jar xf "$a")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$j" ] && (cd "$out" && jar xf "$j"); done
    pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1))
    [ -d "$x/res" ] || continue
    find "$x/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$x/res")
  done
done
rm -rf "$t/gen"; mkdir -p "$t/gen" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.barrierv2\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
