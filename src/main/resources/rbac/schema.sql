-- RBAC tables, applied at start to an empty database: every statement may run again.
CREATE EXTENSION IF NOT EXISTS pgcrypto;

-- Users and groups. password holds a pgcrypto crypt() hash. source names the directory a user
-- comes from ('SAML', 'LDAP'), NULL for local users.
CREATE TABLE IF NOT EXISTS subjects (
  id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
  login text NOT NULL UNIQUE,
  display_name text NOT NULL DEFAULT '',
  is_group boolean NOT NULL DEFAULT false,
  is_revoked boolean NOT NULL DEFAULT false,
  source text,
  password text
);

CREATE TABLE IF NOT EXISTS roles (
  id serial PRIMARY KEY,
  display_name text NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS permissions (
  role_id integer NOT NULL REFERENCES roles ON DELETE CASCADE,
  object_type text NOT NULL,
  action text NOT NULL,
  instance text NOT NULL
);

CREATE TABLE IF NOT EXISTS subject_roles (
  subject_id uuid NOT NULL REFERENCES subjects ON DELETE CASCADE,
  role_id integer NOT NULL REFERENCES roles ON DELETE CASCADE,
  PRIMARY KEY (subject_id, role_id)
);

CREATE TABLE IF NOT EXISTS group_members (
  user_id uuid NOT NULL REFERENCES subjects ON DELETE CASCADE,
  group_id uuid NOT NULL REFERENCES subjects ON DELETE CASCADE,
  PRIMARY KEY (user_id, group_id)
);

-- Only a token's SHA-256 hash is stored.
CREATE TABLE IF NOT EXISTS tokens (
  hash text PRIMARY KEY,
  user_id uuid NOT NULL REFERENCES subjects ON DELETE CASCADE,
  creation timestamptz NOT NULL,
  expiration timestamptz NOT NULL,
  timeout text,
  client text,
  description text
);

CREATE TABLE IF NOT EXISTS reset_tokens (
  token text PRIMARY KEY,
  sid uuid NOT NULL REFERENCES subjects ON DELETE CASCADE,
  expiration timestamptz NOT NULL
);

CREATE TABLE IF NOT EXISTS login_sessions (
  id uuid PRIMARY KEY,
  expiration_date timestamptz NOT NULL
);

CREATE TABLE IF NOT EXISTS disclaimer (
  disclaimer text NOT NULL
);
