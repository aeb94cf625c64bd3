# Shared part of the stand-ins for the vendor's console tools, sourced by each of them: reads the
# --name=value options into opt_<name>, checks the console credentials file and finds the folder
# that stands in for the CDN ($SSN_CDN, else ./cdn).
tool=$(basename "$0")
for arg in "$@"; do
    case "$arg" in
        --*=*)
            name=${arg%%=*}
            name=${name#--}
            case "$name" in *[!a-z_]*) continue ;; esac
            eval "opt_$name=\${arg#*=}"
            ;;
    esac
done

fail() {
    echo "$tool: $*" >&2
    exit 1
}

credential() {
    sed -n "s/.*\"$1\" *: *\"\([^\"]*\)\".*/\1/p" "$opt_console_credentials"
}

[ -f "$opt_console_credentials" ] || fail "no console credentials file: $opt_console_credentials"
[ -n "$(credential clientId)" ] && [ -n "$(credential clientSecret)" ] ||
    fail "the console credentials lack clientId or clientSecret"
echo "$tool: credentials of $(credential clientId) for $(credential audience)"
cdn=${SSN_CDN:-./cdn}
