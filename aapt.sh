#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt so that every resource keeps the id that the given R.java names.
# Pass 1 learns which resources exist; pass 2 packages them with a generated public.xml holding R.java's ids.
# Writes OUT/resources.ap_ and OUT/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
out=$(realpath -m "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-res
mkdir -p src/main/res "$gen/values" "$out/test-classes/com/android/tools"
rm -f "$gen/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F "$out/scratch.ap_"
aapt dump resources "$out/scratch.ap_" \
  | sed -nE 's/.*spec resource 0x[0-9a-f]+ [^:]+:([a-z]+)\/([^:]+):.*/\1 \2/p' > "$out/resource-names.txt"
python3 - "$out/resource-names.txt" src/main/java/com/obdato/mblog/R.java "$gen/values/public.xml" <<'PY'
import re, sys
names, rjava, public = sys.argv[1:]
ids, kind = {}, None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+)=(0x[0-9a-fA-F]+);", line)
    if m and kind:
        ids[(kind, m.group(1))] = m.group(2)
rows = []
for line in open(names, encoding="utf-8"):
    kind, name = line.split()
    key = (kind, name.replace(".", "_"))
    if key in ids:
        if kind == "id":
            rows.append('  <item type="id" name="%s"/>' % name)
        rows.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, ids[key]))
with open(public, "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s\n</resources>\n" % "\n".join(rows))
PY
aapt package -f -M src/main/AndroidManifest.xml -S "$gen" -S src/main/res --auto-add-overlay -I "$framework" \
  -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obdato.mblog\n' \
  "$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$out/test-classes/com/android/tools/test_config.properties"
