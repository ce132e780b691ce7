#!/usr/bin/env bash
# Android resources without Gradle. Run by Maven (generate-sources) after the AARs were copied to
# target/aar. It:
#  1. unpacks each AAR: its classes (and libs/*.jar) go into target/classes, so javac, kotlinc and
#     the tests see them; its res/ goes to target/aar-res/<name>, rewritten for aapt1;
#  2. packages the app's and the libraries' resources with Debian's aapt into target/resources.apk
#     (read by Robolectric through com/android/tools/test_config.properties);
#  3. fails if an id in src/.../R.java differs from aapt's (public.xml pins them);
#  4. writes one R class per library package, with aapt's final ids.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
app_r=$base/src/main/java/com/valsanor/notainvoiceolshop/R.java
[ -f "$fw" ] || { echo "resources.sh: $fw missing (apt-get install android-framework-res)"; exit 1; }

mkdir -p "$t/gen-r" "$t/r-scratch" "$t/classes" "$t/lstar/res/values" "$t/test-config/com/android/tools"

# 1. Unpack the AARs (once: again only when one of them changed).
stamp=$t/aar-x/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$t/aar" -name '*.aar' -newer "$stamp")" ]; then
rm -rf "$t/aar-x" "$t/aar-res"
mkdir -p "$t/aar-x" "$t/aar-res"
for aar in "$t"/aar/*.aar; do
    n=$(basename "$aar" .aar)
    x=$t/aar-x/$n
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$x/res" ]; then
        r=$t/aar-res/$n
        mkdir -p "$r"
        for d in "$x"/res/*; do
            [ -e "$d" ] || continue
            # Folders for API 30 and up name framework resources newer than Debian's (API 29).
            case "$(basename "$d")" in *-v3[0-9]*) continue;; esac
            cp -r "$d" "$r/"
        done
        # aapt2-only syntax that aapt1 rejects.
        (cat "$r"/values*/*.xml 2>/dev/null || true) | perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' > "$t/aar-x/$n.macros"
        find "$r" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
            BEGIN { local $/ = "\n"; open my $f, "<", shift @ARGV; %m = map { chomp; split /\t/, $_, 2 } <$f> }
            s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
            s/\@macro\/([A-Za-z0-9_]+)/$m{$1}/g;
            s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
            s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
            s/<attr format="[^"]*" (name="android:)/<attr $1/g;
            s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
        ' "$t/aar-x/$n.macros"
    fi
done
touch "$stamp"
fi

# androidx.core names android:attr/lStar (API 31), unknown to Debian's framework-res: a tiny
# package "android" declaring just that attribute at its real id lets aapt accept it.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

# 2. Package the resources.
libres=()
for r in "$t"/aar-res/*; do libres+=(-S "$r"); done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libres[@]}" \
    -I "$fw" -I "$t/lstar/lstar.apk" \
    -J "$t/r-scratch" --output-text-symbols "$t/r-scratch" -F "$t/resources.apk"
rtxt=$t/r-scratch/R.txt

# 3. R.java is the app's R: each resource the app's code names must be there, with R.java's id.
grep -rhoE '(android\.)?R\.[a-z]+\.[A-Za-z0-9_]+' "$base/src/main/java" "$base/stubs/java" --include='*.java' --include='*.kt' \
        | grep -v '^android\.' | sort -u | perl -ne '
    BEGIN { open my $r, "<", shift @ARGV; while (<$r>) { $id{"$1/$2"} = hex $3 if /^int (\S+) (\S+) 0x([0-9a-f]+)/ }
            open my $j, "<", shift @ARGV; while (<$j>) { $type = $1 if /static final class (\w+)/; $java{"$type/$1"} = $2 if /int (\w+) = (-?\d+);/ } }
    next unless /^R\.(\w+)\.(\w+)/ and exists $java{"$1/$2"};
    if (!exists $id{"$1/$2"}) { print "R.java: $1.$2 is used but no resource defines it\n"; $bad = 1 }
    elsif ($id{"$1/$2"} != $java{"$1/$2"}) { print "R.java: $1.$2 = $java{\"$1/$2\"}, aapt gave $id{\"$1/$2\"}\n"; $bad = 1 }
    END { exit $bad }' "$rtxt" "$app_r"

# 4. One R class per library package (several AARs may share one), with aapt's final ids.
for x in "$t"/aar-x/*/; do
    [ -s "$x/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    echo "$pkg $x/R.txt"
done | perl -e '
    my ($rtxt, $out) = @ARGV;
    open my $r, "<", $rtxt or die; while (<$r>) { my ($kind, $type, $name) = split; $final{"$type $name"} = $_; push @types, $type unless $seen{$type}++ }
    while (<STDIN>) { my ($pkg, $file) = split; open my $f, "<", $file or die; while (<$f>) { my (undef, $type, $name) = split; $has{$pkg}{"$type $name"} = 1 } }
    for my $pkg (keys %has) {
        (my $dir = $pkg) =~ s{\.}{/}g; $dir = "$out/$dir"; system("mkdir", "-p", $dir);
        open my $o, ">", "$dir/R.java" or die;
        print $o "package $pkg;\n\npublic final class R {\n";
        for my $type (@types) {
            my @lines = grep { /^\S+ \Q$type\E \S+/ } map { $final{$_} } grep { exists $final{$_} } sort keys %{$has{$pkg}};
            next unless @lines;
            print $o "    public static final class $type {\n";
            for (@lines) { my ($kind, undef, $name, $value) = split / /, $_, 4; chomp $value;
                print $o "        public static final $kind $name = $value;\n" }
            print $o "    }\n";
        }
        print $o "}\n";
    }' "$rtxt" "$t/gen-r"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valsanor.notainvoiceolshop\n' \
    "$t/resources.apk" "$base/src/main/AndroidManifest.xml" > "$t/test-config/com/android/tools/test_config.properties"
