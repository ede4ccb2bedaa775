#!/usr/bin/env bash
# Maven generate-sources 阶段调用：解包 AAR（classes 与 res），合并 assets，
# 用 aapt 生成资源包与各库的 R，并写出 Robolectric 读取的 test_config.properties。
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aar-res $T/merged-assets $T/generated-sources/aapt
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/merged-assets $T/generated-sources/aapt

res_args=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aars/main/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian 的 aapt 是 API 29 的 aapt1：不认 lStar，也不认 <id name=".."/> 写法
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done

# 只在测试里用到的 AAR（Robolectric 带来的 androidx.test）放到 test-classes
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    dir=$T/aar-res/test-$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "$dir"
    unzip -qo "$dir/classes.jar" -d $T/test-classes
done

cp -r src/main/assets/. $T/merged-assets/
cp $CAP/assets/native-bridge.js $T/merged-assets/

aapt package -f -m --auto-add-overlay "${res_args[@]}" -A $T/merged-assets \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -F $T/resources.ap_ \
    -J $T/generated-sources/aapt --extra-packages "$packages"
# 应用自己的 R.java 已在源码中（public.xml 固定 id），丢弃 aapt 生成的那份
rm -f $T/generated-sources/aapt/cn/torriria/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/$T/merged-assets
android_resource_apk=$ROOT/$T/resources.ap_
android_custom_package=cn.torriria.app
PROPS
