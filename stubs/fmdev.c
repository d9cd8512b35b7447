/*
 * Stand-in for the phone's FM chip, which is not here. It opens only when the environment
 * variable FMRDS_STATIONS names a readable station file, as README.md sets it out, and plays
 * its stations. Each command is written to stderr.
 */
#include <stdio.h>
#include <stdlib.h>
#include "../src/main/jni/fmdev.h"

#define MAX_STATIONS 64
#define MAX_GROUPS 64

static struct station {
	int khz, count;
	unsigned blocks[MAX_GROUPS][4];
} stations[MAX_STATIONS];
static int station_count, tuned = -1, next_group;

int fmdev_open(void)
{
	const char *path = getenv("FMRDS_STATIONS");
	FILE *file = path ? fopen(path, "r") : NULL;
	char line[4096], *p;
	int n;

	fprintf(stderr, "fmdev: open %s\n", path ? path : "(FMRDS_STATIONS not set)");
	if (!file)
		return 0;
	station_count = 0;
	tuned = -1;
	while (station_count < MAX_STATIONS && fgets(line, sizeof line, file)) {
		struct station *s = &stations[station_count];
		unsigned *b;

		if (sscanf(line, "%d%n", &s->khz, &n) != 1)
			continue;
		s->count = 0;
		for (p = line + n; s->count < MAX_GROUPS; p += n) {
			b = s->blocks[s->count];
			if (sscanf(p, "%x %x %x %x%n", &b[0], &b[1], &b[2], &b[3], &n) != 4)
				break;
			s->count++;
		}
		station_count++;
	}
	fclose(file);
	return 1;
}

int fmdev_close(void)
{
	fprintf(stderr, "fmdev: close\n");
	tuned = -1;
	return 1;
}

int fmdev_tune(int khz)
{
	int i;

	fprintf(stderr, "fmdev: tune %d\n", khz);
	tuned = -1;
	next_group = 0;
	for (i = 0; i < station_count; i++)
		if (stations[i].khz == khz)
			tuned = i;
	return tuned >= 0;
}

int fmdev_volume(int volume)
{
	fprintf(stderr, "fmdev: volume %d\n", volume);
	return 1;
}

int fmdev_emphasis(int us)
{
	fprintf(stderr, "fmdev: emphasis %d\n", us);
	return 1;
}

int fmdev_read_group(unsigned char group[8])
{
	struct station *s;
	int i;

	if (tuned < 0 || stations[tuned].count == 0)
		return 0;
	s = &stations[tuned];
	for (i = 0; i < 4; i++) {
		group[2 * i] = s->blocks[next_group][i] >> 8;
		group[2 * i + 1] = s->blocks[next_group][i] & 0xFF;
	}
	next_group = (next_group + 1) % s->count;
	return 1;
}
