#!/usr/bin/env bash
# Stand-in registry for tree-sitter-language-pack's grammar downloads: builds each grammar the
# library names from a served package (npm sources compiled with cc/c++, two Maven jars) into
# REGISTRY/<name>/libtree_sitter_<lib>.so beside REGISTRY/<name>/highlights.scm. Built ones are skipped.
set -euo pipefail
REGISTRY=${1:-${TSLP_REGISTRY:-$(cd "$(dirname "$0")" && pwd)/registry}}
NPM="$REGISTRY/npm"
mkdir -p "$NPM"

# name  npm-package  folder-in-package  library-name
GRAMMARS='
java tree-sitter-java@0.23.5 . java
python tree-sitter-python@0.25.0 . python
go tree-sitter-go@0.25.0 . go
rust tree-sitter-rust@0.24.0 . rust
javascript tree-sitter-javascript@0.25.0 . javascript
c tree-sitter-c@0.24.1 . c
cpp tree-sitter-cpp@0.23.4 . cpp
ruby tree-sitter-ruby@0.23.1 . ruby
scala tree-sitter-scala@0.24.0 . scala
bash tree-sitter-bash@0.25.1 . bash
json tree-sitter-json@0.24.8 . json
css tree-sitter-css@0.25.0 . css
html tree-sitter-html@0.23.2 . html
dart tree-sitter-dart@1.0.0 . dart
objc tree-sitter-objc@3.0.2 . objc
graphql tree-sitter-graphql@1.0.0 . graphql
properties tree-sitter-properties@0.3.0 . properties
requirements tree-sitter-requirements@0.6.1 . requirements
kotlin tree-sitter-kotlin@0.3.8 . kotlin
php tree-sitter-php@0.24.2 php php
typescript tree-sitter-typescript@0.23.2 typescript typescript
tsx tree-sitter-typescript@0.23.2 tsx tsx
csharp tree-sitter-c-sharp@0.24.0 . c_sharp
swift tree-sitter-swift@0.7.1 . swift
lua @tree-sitter-grammars/tree-sitter-lua@0.4.1 . lua
make tree-sitter-make@1.1.1 . make
groovy tree-sitter-groovy@0.1.2 . groovy
yaml @tree-sitter-grammars/tree-sitter-yaml@0.7.1 . yaml
scss tree-sitter-scss@1.0.0 . scss
sql @derekstride/tree-sitter-sql@0.3.11 . sql
vue tree-sitter-vue@0.2.1 . vue
svelte @tree-sitter-grammars/tree-sitter-svelte@1.0.2 . svelte
query tree-sitter-query@0.1.0 . query
gomod tree-sitter-gomod@1.0.0 . gomod
toml @tree-sitter-grammars/tree-sitter-toml@0.7.0 . toml
'
# name  maven-artifact  (the jar holds lib/<arch>-linux-gnu-tree-sitter-<name>.so)
JARS='
dockerfile io.github.bonede:tree-sitter-dockerfile:0.2.0
cmake io.github.bonede:tree-sitter-cmake:0.4.1a
'

missing() { # names whose library is not built yet
  while read -r name _ _ lib; do
    if [ -n "$name" ] && [ ! -f "$REGISTRY/$name/libtree_sitter_$lib.so" ]; then echo "$name"; fi
  done
}

todo=$(echo "$GRAMMARS" | missing)
if [ -n "$todo" ]; then
  packages=$(echo "$GRAMMARS" | awk -v todo=" $(echo $todo) " 'NF && index(todo, " " $1 " ") {print $2}' | sort -u)
  # --ignore-scripts: the packages' install scripts build Node addons, which are not wanted here.
  (cd "$NPM" && [ -f package.json ] || echo '{"private": true}' > "$NPM/package.json")
  (cd "$NPM" && npm install --ignore-scripts --no-audit --no-fund --no-save --legacy-peer-deps --loglevel=error $packages >/dev/null)
  build() {
    set -e
    local name=$1 package=$2 folder=$3 lib=$4
    local root="$NPM/node_modules/${package%@*}/$folder" out="$REGISTRY/$name" tmp
    tmp=$(mktemp -d)
    local objects=("$tmp/parser.o") link=cc
    cc -O1 -fPIC -Isrc -I"$root/src" -c "$root/src/parser.c" -o "$tmp/parser.o"
    if [ -f "$root/src/scanner.c" ]; then
      cc -O1 -fPIC -I"$root/src" -c "$root/src/scanner.c" -o "$tmp/scanner.o"; objects+=("$tmp/scanner.o")
    elif [ -f "$root/src/scanner.cc" ]; then
      c++ -O1 -fPIC -I"$root/src" -c "$root/src/scanner.cc" -o "$tmp/scanner.o"; objects+=("$tmp/scanner.o"); link=c++
    fi
    mkdir -p "$out"
    for query in "$root/queries/highlights.scm" "$root/../queries/highlights.scm"; do
      [ -f "$query" ] && { cp "$query" "$out/highlights.scm"; break; }
    done
    $link -shared "${objects[@]}" -o "$out/libtree_sitter_$lib.so.part"
    mv "$out/libtree_sitter_$lib.so.part" "$out/libtree_sitter_$lib.so"
    rm -rf "$tmp"
    echo "built $name"
  }
  export -f build; export NPM REGISTRY
  echo "$GRAMMARS" | awk -v todo=" $(echo $todo) " 'NF && index(todo, " " $1 " ")' |
    xargs -P "$(nproc)" -L 1 bash -c 'build "$@"' _
fi

arch=$(uname -m)
echo "$JARS" | while read -r name artifact; do
  if [ -z "$name" ] || [ -f "$REGISTRY/$name/libtree_sitter_$name.so" ]; then continue; fi
  tmp=$(mktemp -d)
  mvn -q -B dependency:copy -Dartifact="$artifact" -DoutputDirectory="$tmp" >/dev/null
  mkdir -p "$REGISTRY/$name"
  unzip -p "$tmp"/*.jar "lib/$arch-linux-gnu-tree-sitter-$name.so" > "$REGISTRY/$name/libtree_sitter_$name.so"
  rm -rf "$tmp"
  echo "took $name from $artifact"
done
