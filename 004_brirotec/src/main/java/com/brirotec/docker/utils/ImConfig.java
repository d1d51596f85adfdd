/*
 * Each string defines a shell function f and calls it, so the arguments that follow become $1, $2
 * and so on; in start, img_$1 names the container and host port $5 maps to 8281 inside it. mexec
 * saves the dfx in d, shifts it off, and takes the port of the first unit with ${1##*:}, so
 * host:9101 gives 9101. init replaces every field whose key the properties file sets.
 */
package com.brirotec.docker.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Shell commands the docker server runs through "sh -c"; each is followed by its arguments.
 * Defaults call the docker command; ./docker_config.properties (keys = field names) overrides them.
 */
public class ImConfig {
	// user mem cpu home port share
	public static String docker_shell_start = "f(){ docker run -dti -m $2 --cpu-shares $3 --name img_$1 -p $5:8281 "
			+ "-v $6:/share:ro -v $4:/app ralbetix /brirotec/ralbeTix/bin/ServerConsole.sh -p; }; f";
	// user
	public static String docker_shell_stop = "f(){ docker stop img_$1 && docker rm img_$1; }; f";
	// user: prints the image of the user's container
	public static String docker_shell_image = "f(){ docker ps --filter name=img_$1 --format '{{.Image}}'; }; f";
	// dfx port: runs in the container that publishes port (the one started for the user as img_<user>_<n>)
	public static String docker_client_exec = "f(){ docker exec $(docker ps --filter publish=$2 --format '{{.Names}}') "
			+ "/brirotec/ralbeTix/bin/ralbetix.sh -r /app/demo/$1 127.0.0.1:$2; }; f";
	// dfx host:port...: runs in the container that publishes the first unit's port
	public static String docker_client_mexec = "f(){ d=$1; shift; docker exec $(docker ps --filter publish=${1##*:} "
			+ "--format '{{.Names}}') /brirotec/ralbeTix/bin/ralbetix.sh -r /app/demo/$d $*; }; f";
	public static String docker_share_path = "/home/docker/share";

	/**
	 * When the file is absent nothing changes; when loading fails the stack trace is printed and
	 * every key not loaded keeps its current value, since getProperty falls back to it.
	 */
	public static void init() {
		File f = new File("docker_config.properties");
		if (!f.exists()) {
			return;
		}
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		docker_shell_start = p.getProperty("docker_shell_start", docker_shell_start);
		docker_shell_stop = p.getProperty("docker_shell_stop", docker_shell_stop);
		docker_shell_image = p.getProperty("docker_shell_image", docker_shell_image);
		docker_client_exec = p.getProperty("docker_client_exec", docker_client_exec);
		docker_client_mexec = p.getProperty("docker_client_mexec", docker_client_mexec);
		docker_share_path = p.getProperty("docker_share_path", docker_share_path);
	}
}
