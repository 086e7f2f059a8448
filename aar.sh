#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes
# where the compiler and the tests see them, and links the manifest with every AAR's resources into
# the R classes and the resources file that Robolectric reads (src/test/resources/com/android/tools).
set -e
cd target
rm -rf aarx generated-sources/r && mkdir -p aarx generated-sources/r classes
res=() packages=()
for aar in aar/*.aar; do
  dir=aarx/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
  (cd classes && jar xf "../$dir/classes.jar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res/values" ]; then
    # Debian's aapt reads <id name="x"/> only as <item type="id" name="x"/>.
    sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
  fi
done
IFS=:
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "${packages[*]}" -J generated-sources/r -F resources.ap_
