#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources):
# unpacks the AARs that copy-dependencies put in <target>/aars, puts their classes on the class path
# (target/classes), makes their res/ readable for Debian's aapt (Android 10), runs aapt over the app's
# manifest and res/ with the libraries' res/, and writes R.java for the app and for each library package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$gen" "$target/rtxt"

libres=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        rm -rf "$target/classes/META-INF"
        if [ -d "$dir/res" ]; then
            # The four rewrites that let aapt 1 read newer library resources, meaning unchanged.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        libres+=(-S "$dir/res")
    fi
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${libres[@]}" \
    -J "$gen" -F "$target/app.ap_" --output-text-symbols "$target/rtxt"

# One R class per library package, holding the names of that library's R.txt with the merged ids.
rm -rf "$target/rpkg" && mkdir -p "$target/rpkg"
for dir in "$target"/aar/*/; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != se.calbedex.polyglutt ] && cat "$dir/R.txt" >> "$target/rpkg/$pkg"
done
for list in "$target"/rpkg/*; do
    pkg=$(basename "$list")
    out=$gen/${pkg//.//}
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        NR == FNR { merged[$2 " " $3] = $0; next }
        {
            key = $2 " " $3
            if (!(key in merged) || seen[key]++) next
            m = merged[key]; split(m, f, " "); val = m; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
            body[f[2]] = body[f[2]] "        public static " f[1] " " f[3] " = " val ";\n"
        }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (t in body) printf "    public static final class %s {\n%s    }\n", t, body[t]
            print "}"
        }' "$target/rtxt/R.txt" "$list" > "$out/R.java"
done
