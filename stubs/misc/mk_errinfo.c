/*
 * Stand-in for the C front end's error table tool.
 * Usage: mk_errinfo <message file> <tag file> <codes header> <data header>
 * Line n of the message and tag files describes error code n, counted from 1; code 0 is no error.
 * The codes header defines ERR_<tag> as n, the data header the tables err_msg and err_tag.
 */
#include <stdio.h>
#include <string.h>

#define MAX_LINE 1024

/* Writes the lines of a file as a table of C strings, with an empty string for code 0. */
static int write_table(FILE *out, const char *name, const char *path)
{
    char line[MAX_LINE];
    FILE *in = fopen(path, "r");
    char *c;

    if (in == NULL) return 0;
    fprintf(out, "static const char *const %s[] = {\n    \"\"", name);
    while (fgets(line, sizeof line, in) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        fputs(",\n    \"", out);
        for (c = line; *c != '\0'; c++) {
            if (*c == '"' || *c == '\\') fputc('\\', out);
            fputc(*c, out);
        }
        fputc('"', out);
    }
    fputs("\n};\n", out);
    fclose(in);
    return 1;
}

int main(int argc, char **argv)
{
    char tag[MAX_LINE];
    int code = 0;
    FILE *tags;
    FILE *codes;
    FILE *data;

    if (argc != 5) {
        fprintf(stderr, "usage: %s messages tags codes.h data.h\n", argv[0]);
        return 2;
    }
    tags = fopen(argv[2], "r");
    codes = fopen(argv[3], "w");
    data = fopen(argv[4], "w");
    if (tags == NULL || codes == NULL || data == NULL) {
        perror("mk_errinfo");
        return 1;
    }
    fputs("#ifndef ERR_CODES_H\n#define ERR_CODES_H\n\n#define ERR_NONE 0\n", codes);
    while (fgets(tag, sizeof tag, tags) != NULL) {
        tag[strcspn(tag, "\r\n")] = '\0';
        fprintf(codes, "#define ERR_%s %d\n", tag, ++code);
    }
    fputs("\n#endif\n", codes);
    fputs("#ifndef ERR_DATA_H\n#define ERR_DATA_H\n\n", data);
    if (!write_table(data, "err_msg", argv[1]) || !write_table(data, "err_tag", argv[2])) {
        perror("mk_errinfo");
        return 1;
    }
    fputs("\n#endif\n", data);
    fclose(tags);
    return fclose(codes) != 0 || fclose(data) != 0;
}
