#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = ${basedir}).  Arg: <target dir>
#   <target>/aar-main.txt  AARs of scope compile+runtime  (written by dependency:build-classpath)
#   <target>/aar-all.txt   AARs of every scope, incl. test (idem)
# Does:  1. unzip every AAR to <target>/aar/<name>/; merge its classes.jar (+ libs/*.jar) into
#           target/classes (main AARs) or target/test-classes (test-only AARs: androidx.test:monitor…)
#        2. make AAR res/ digestible for aapt v1, run aapt -> app R.java + R.txt + resources.ap_
#        3. write an R class for every library package from the library's own R.txt (ids from app R.txt)
#        4. write com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
T=$(realpath "$1"); BASE=$(pwd); MANIFEST=$BASE/src/main/AndroidManifest.xml
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
PKG=$(pkg_of "$MANIFEST")
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"

main=" $(tr ':' ' ' < "$T/aar-main.txt") "
res_args=(-S "$BASE/src/main/res"); libs=()
for aar in $(tr ':' ' ' < "$T/aar-all.txt"); do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    case "$main" in *" $aar "*) out=$T/classes ;; *) out=$T/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    rm -f "$out/META-INF/MANIFEST.MF"
    if [ -d "$d/res" ]; then
      # aapt v1 does not know <id name=".."/> nor a format on a re-declared android: attr
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      # aapt v1 rejects forward @id references (aapt2 allows them): pre-declare the AAR's ids
      if [ -s "$d/R.txt" ]; then mkdir -p "$d/res/values"
        declared=$(grep -rhoE '<item (type="id" name|name="[^"]+" type)="[^"]+"' "$d/res" --include='*.xml' | grep -oE 'name="[^"]+"' | cut -d'"' -f2 | sort -u || true)
        { echo '<resources>'; awk -v have="$declared" 'BEGIN { n = split(have, a, "\n"); for (i = 1; i <= n; i++) h[a[i]] = 1 }
            $2=="id" && !($3 in h) {print "<item type=\"id\" name=\""$3"\"/>"}' "$d/R.txt"; echo '</resources>'; } > "$d/res/values/aar-ids.xml"
      fi
    fi
  fi
  case "$main" in *" $aar "*) ;; *) continue ;; esac   # test-only AARs: classes only
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && libs+=("$(pkg_of "$d/AndroidManifest.xml")=$d/R.txt")
done

aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"

# R class per library package, holding only that library's symbols (like AGP's non-transitive R)
for l in "${libs[@]}"; do
  lp=${l%%=*}; [ "$lp" = "$PKG" ] && continue
  [ -f "$BASE/src/main/java/${lp//.//}/R.java" ] && continue   # the first commit holds this R
  mkdir -p "$GEN/${lp//.//}"
  awk -v pkg="$lp" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    ($2 " " $3) in val && !seen[$2 " " $3]++ {
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END { printf "package %s;\npublic final class R {\n", pkg
          for (c in body) printf "  public static final class %s {\n%s  }\n", c, body[c]
          print "}" }' "$T/aapt/R.txt" "${l#*=}" > "$GEN/${lp//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$PKG
EOF
