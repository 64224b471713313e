#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class path and compiles the resources with Debian's aapt.
#   android.sh main <jetifier class path>   (generate-sources)
#   android.sh test                         (generate-test-sources)
set -euo pipefail
T=target

unpack() { # unpack AAR CLASSES_DIR
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aars/$name
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    return 0
}

if [ "$1" = test ]; then
    for aar in $T/test-aar-files/*.aar; do unpack "$aar" $T/test-classes; done
    exit 0
fi

mkdir -p $T/jetified
for aar in $T/aar-files/*.aar; do
    case "$aar" in
        *material-dialogs*|*materialprogressbar*)
            out=$T/jetified/$(basename "$aar")
            [ -f "$out" ] || java -cp "$2" build/Jetify.java "$aar" "$out"
            aar=$out ;;
    esac
    unpack "$aar" $T/classes
done

res=() packages=()
for dir in $T/aars/*/; do
    [ -d "$dir/res" ] || continue
    # aapt v1 reads neither <id name="x"/> nor a format on a redeclared android: attr.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
